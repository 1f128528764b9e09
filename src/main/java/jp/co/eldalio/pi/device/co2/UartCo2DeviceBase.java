/*
 * Handles device commands for UART CO2 sensors. The command "calibrate" calls the subclass
 * executeCalibration with ppm, which defaults to 420, and returns result "ok"; a failure comes
 * back wrapped in DeviceException. Any other or missing command throws.
 */
package jp.co.eldalio.pi.device.co2;

import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.ICo2Device;
import jp.co.eldalio.pi.device.UartDeviceBase;
import jp.co.eldalio.uecs.core.util.MapParams;

public abstract class UartCo2DeviceBase extends UartDeviceBase implements ICo2Device {

	public UartCo2DeviceBase(Long deviceId) {
		super(deviceId);
	}

	@Override
	public MapParams executeCommand(MapParams params) throws DeviceException {
		final String command = params.getString("command", "");
		final int targetPPM = params.getInt("ppm", 420);

		if("calibrate".equals(command)) {
			try {
				executeCalibration(targetPPM);
				
			} catch(Exception e) {
				throw new DeviceException(e);
			}
			final MapParams response = new MapParams();
			response.setString("result", "ok");
			return response;
		}
		throw new DeviceException("unknown command : " + command);
	}
}

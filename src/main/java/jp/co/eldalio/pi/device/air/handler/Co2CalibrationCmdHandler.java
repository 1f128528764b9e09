/*
 * Sends a one-shot CO2 calibration command to a node when calibration has been requested with a
 * positive target value, then logs the start.
 */
package jp.co.eldalio.pi.device.air.handler;

import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.device.air.AirGatewayDevice;
import jp.co.eldalio.pi.device.air.AirNodeCommand;
import jp.co.eldalio.pi.device.air.AirNodeDevice;
import jp.co.eldalio.pi.device.air.IAirNodeCmdHandler;
import jp.co.eldalio.pi.util.MessageCode;

public class Co2CalibrationCmdHandler implements IAirNodeCmdHandler {
	@Override
	public void handle(AirGatewayDevice coordinator, AirNodeDevice endDevice) throws Exception {
		// Clearing the flag right after queuing means the next payload does not resend; a target
		// of 0 or less keeps the flag set and sends nothing.
		if(endDevice.isCo2Calibrating() && endDevice.getCo2CalibrationValue() > 0) {
			AirNodeCommand resCmd = new AirNodeCommand(endDevice.getPanId(), endDevice.getEndDeviceId(), "co2 " + endDevice.getCo2CalibrationValue() + "\n");
			coordinator.executeCommandAsync(resCmd);
			endDevice.setCo2Calibrating(false);

			SysLogger.log(SysLogger.Category.DEVICE, coordinator.getId(), MessageCode.CALIBRATION_START, coordinator.getConfig().getString("DeviceName") +
					"(" + endDevice.getEndDeviceId() + ")" +endDevice.getName());
		}
	}
}

/*
 * Pushes the configured sense interval to a node whose reported interval differs.
 */
package jp.co.eldalio.pi.device.air.handler;

import jp.co.eldalio.pi.device.air.AirGatewayDevice;
import jp.co.eldalio.pi.device.air.AirNodeCommand;
import jp.co.eldalio.pi.device.air.AirNodeDevice;
import jp.co.eldalio.pi.device.air.IAirNodeCmdHandler;

public class SetIntervalCmdHandler implements IAirNodeCmdHandler {
	@Override
	public void handle(AirGatewayDevice coordinator, AirNodeDevice endDevice) throws Exception{
		// Sent on every payload until the node reports the same value; e.g. reported 300 against
		// configured 600 sends "itv 600\n".
		if(endDevice.getSenseInterval() != endDevice.getConfInterval()){
			AirNodeCommand resCmd = new AirNodeCommand(endDevice.getPanId(), endDevice.getEndDeviceId(),
					"itv " + endDevice.getConfInterval() + "\n");
			coordinator.executeCommandAsync(resCmd);
		}
	}
}

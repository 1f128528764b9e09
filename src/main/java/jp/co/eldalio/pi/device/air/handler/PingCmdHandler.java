/*
 * Replies to a node with its own RSSI as two bytes.
 */
package jp.co.eldalio.pi.device.air.handler;

import jp.co.eldalio.pi.device.air.AirGatewayDevice;
import jp.co.eldalio.pi.device.air.AirNodeCommand;
import jp.co.eldalio.pi.device.air.AirNodeDevice;
import jp.co.eldalio.pi.device.air.IAirNodeCmdHandler;

public class PingCmdHandler implements IAirNodeCmdHandler {
	@Override
	public void handle(AirGatewayDevice coordinator, AirNodeDevice endDevice) throws Exception{
		int rssi = endDevice.getRssi();

		// RSSI is truncated to 16 bits and sent high byte first: -60 = 0xFFC4 goes out as FF C4.
		AirNodeCommand resCmd = new AirNodeCommand(endDevice.getPanId(), endDevice.getEndDeviceId(),
				new byte[]{(byte)((short)rssi>>8), (byte)(short)rssi});

		coordinator.executeCommandAsync(resCmd);
	}
}

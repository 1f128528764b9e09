/*
 * Action run after each decoded payload, given the gateway and node.
 */
package jp.co.eldalio.pi.device.air;

public interface IAirNodeCmdHandler {
    void handle(AirGatewayDevice coordinator, AirNodeDevice endDevice) throws Exception;
}

/*
 * Command sent through the gateway, fed response bytes until completed, with timeout.
 */
package jp.co.eldalio.pi.device.air;

public interface IAirCommand {
	long getTimeout();

	void receive(byte[] data) throws AirException;

	boolean isOk();
	boolean isCompleted();

	String getCommandString();
	String getResponse();

	byte[] getCommandBytes();
}

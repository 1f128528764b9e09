/*
 * Sends a payload to one remote node and reads the single reply frame for it. getCommandBytes
 * frames the bytes with a length byte, the pan id and the destination address. receive interprets
 * an OK or NG reply and marks the command completed, which the gateway's executeCommand waits for.
 */
package jp.co.eldalio.pi.device.air;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jp.co.eldalio.pi.util.BytesUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirNodeCommand implements IAirCommand {

	private static final Logger LOGGER = LoggerFactory.getLogger(AirNodeCommand.class);
	
	public static final String CHARSET = "iso-8859-1";
	public static final String END_CODE = "\n";
	
	private boolean completed;
	/**
	 * Milliseconds; the gateway waits this long once for the reply.
	 */
	private long timeout = 10 * 1000;

	private boolean ok;

	private String panId;
	private String sendAddress;
	/**
	 * Numeric code from an NG reply; it stays 0 when the reply could not be parsed.
	 */
	private int responseCode;
	
	private String commandName;
	private String param;
	private byte[] data;

	public AirNodeCommand(String panId, String sendAddress, byte[] data) {
		this.panId = panId;
		this.sendAddress = sendAddress;
		this.data = data;
		// Hex form of the payload, used only for log text through getCommandString.
		commandName = BytesUtils.toHexString(this.data);
	}

	public AirNodeCommand(String panId, String sendAddress, String command) throws UnsupportedEncodingException {
		this(panId, sendAddress, command.getBytes(CHARSET));
	}

	public AirNodeCommand(String panId, String sendAddress, String command, String param) throws UnsupportedEncodingException {
		this(panId, sendAddress, (command + " " + param).getBytes(CHARSET));
	}

	public String getPanId() {
		return panId;
	}

	public String getSendAddress() {
		return sendAddress;
	}

	@Override
	public String getCommandString() {
		if (param == null)
			return commandName + END_CODE;
		else
			return commandName + " " + param + END_CODE;
	}

	@Override
	public long getTimeout() {
		return timeout;
	}

	@Override
	public boolean isOk() {
		return ok;
	}

	@Override
	public String getResponse() {
		return ok ? "OK" : "NG " + responseCode;
	}
	
	// for ES920
	@Override
	public byte[] getCommandBytes() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		try {
			// The length counts the pan id and the address as 4 bytes each, so a 2-byte payload
			// gives 10, or 11 bytes in all; write(int) keeps only the low 8 bits.
			buffer.write(data.length + 8);	// size of panId(4byte) + sendAddress(4byte) + data
			buffer.write(panId.getBytes(CHARSET));
			buffer.write(sendAddress.getBytes(CHARSET));
			buffer.write(data);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
		
		return buffer.toByteArray();
	}

	@Override
	public void receive(byte[] data) throws AirException {
		try {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug(new String(data, CHARSET).trim());
			
			int size = data[0] & 0xFF;
			// Parsed only when the frame length matches its length byte; for example [6,'N','G','
			// ','1','0','2'] yields responseCode 102.
			if (data.length-1 == size) {
				String res = new String(data, 1, 2, CHARSET);
				if ("OK".equals(res)) {
					ok = true;
				} else if ("NG".equals(res)) {
					if (data.length == 7) {	// size byte + "NG xxx"
						ok = false;
						responseCode = Integer.parseInt(new String(data, 4, 3, CHARSET));
					}
				}
			}
			// Any frame completes the command, so a malformed reply ends the wait with ok false
			// and getResponse "NG 0".
			setCompleted(true);
		} catch (UnsupportedEncodingException e) {
			throw new AirException(e);
		}
	}

	@Override
	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
}

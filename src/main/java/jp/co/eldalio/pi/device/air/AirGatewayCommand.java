/*
 * Sends one text command to an air gateway and collects its reply. The command name and optional
 * parameter are encoded as an ISO-8859-1 line ended by CRLF. Chunks passed to receive are appended
 * to one buffer until a non-empty line ends with CRLF. At that point the command is marked
 * completed, and ok is set by whether the reply contains OK or VER. The caller sends
 * getCommandBytes, feeds receive until isCompleted turns true, then reads isOk and getResponse.
 */
package jp.co.eldalio.pi.device.air;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Air用のゲートウェイコマンドの基底クラスです。
 */
public class AirGatewayCommand implements IAirCommand {
	private static final Logger LOGGER = LoggerFactory.getLogger(AirGatewayCommand.class);

	/** 文字セット */
	public static final String CHARSET = "iso-8859-1";

	public static final byte[] CRLF = { 0x0d, 0x0a };

	/**
	 * 受信完了したかどうかのフラグ。 受信完了するまで受信メソッドが呼び出されます。
	 */
	private boolean completed;

	/** デフォルトのタイムアウト */
	private long timeout = 10000;

	private boolean ok;

	/** コマンド名 */
	private String commandName;

	/** コマンドのパラメータ */
	private String param;

	/** 受信データを格納するバッファ */
	private StringBuilder response = new StringBuilder();

	public AirGatewayCommand(String command) {
		this(command, null);
	}

	public AirGatewayCommand(String command, String param) {
		this.commandName = command;
		this.param = param;
	}

	@Override
	public String getCommandString() {
		// With no parameter the line is the bare name; otherwise a single space separates the two,
		// so name X with parameter 1 gives "X 1".
		if (this.param == null) {
			return commandName;
		} else {
			return commandName + " " + param;
		}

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
		// Surrounding line breaks and spaces are trimmed, so an accumulated "\r\nOK\r\n" reads
		// back as "OK".
		return response.toString().trim();
	}

	@Override
	public byte[] getCommandBytes() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		try {
			buffer.write(getCommandString().getBytes(CHARSET));
			buffer.write(CRLF);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return buffer.toByteArray();
	}

	/**
	 * 受信データを処理します。 サブクラスではこのメソッドをオーバーライドしてデータ処理を実装します。 メソッド内で <code>setCompleted(true)</code>
	 * を呼び出すことによって、受信完了としてコンソールに処理が戻ります。
	 */
	@Override
	public void receive(byte[] data) throws AirException {
		try {
			String str = new String(data, CHARSET);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(str.trim());
			}
			response.append(str);

			// The buffer accumulates across calls. Leading line breaks do not complete the
			// response, so at least one character must come before the terminating CRLF.
			int start = 0;
			// For "\r\nOK\r\n", start ends at 2 and the CRLF is found at 4 > 2, so the reply
			// completes. A lone "\r\n" leaves indexOf at -1, and receive waits for more data.
			while (start < response.length() && (response.charAt(start) == '\r' || response.charAt(start) == '\n')) {
				start++;
			}
			if (response.indexOf("\r\n", start) > start) {
				// The search covers the whole accumulated buffer, not just the last line.
				if (response.indexOf("OK") >= 0 || response.indexOf("VER") >= 0) {
					ok = true;
				} else {
					ok = false;
				}
				setCompleted(true);
			}
		} catch (UnsupportedEncodingException e) {
			throw new AirException(e);
		}
	}

	/**
	 * 受信が完了したかどうかを返します。
	 */
	@Override
	public boolean isCompleted() {
		return this.completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
}

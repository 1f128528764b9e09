package jp.co.eldalio.pi.device.murata;

import jp.co.eldalio.pi.device.DeviceException;

/**
 * SLT-50-09例外
 */
@SuppressWarnings("serial")
public class Slt5009Exception extends DeviceException {
    /**
     * Hex strings from a Modbus exception reply, set only by the three-argument constructor and
     * null otherwise.
     */
    private String functionCode;
    private String errorCode;

    /**
     * コンストラクタ
     */
    public Slt5009Exception() {
    }

    /**
     * コンストラクタ
     * @param message メッセージ
     */
    public Slt5009Exception(String message) {
        super(message);
    }

    /**
     * コンストラクタ
     * @param cause Throwable
     */
    public Slt5009Exception(Throwable cause) {
        super(cause);
    }

    /**
     * コンストラクタ
     * @param message メッセージ
     * @param cause Throwable
     */
    public Slt5009Exception(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * コンストラクタ
     * @param message メッセージ
     * @param functionCode 機能コード
     * @param errorCode エラーコード
     */
    public Slt5009Exception(String message, String functionCode, String errorCode) {
        super(message);
        this.errorCode = errorCode;
        this.functionCode = functionCode;
    }

    @Override
    public String getMessage() {
        // Codes are appended only when both are set, e.g. "modbus error. : function_code=0x83,
        // error_code=0x02".
        if (functionCode != null && errorCode != null) {
            return super.getMessage() + " : function_code=" + functionCode + ", error_code=" + errorCode;
        } else {
            return super.getMessage();
        }
    }
}

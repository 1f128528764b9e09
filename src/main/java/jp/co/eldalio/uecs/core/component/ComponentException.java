/*
 * A checked exception that wraps the cause of a failed component operation. It has only a
 * constructor that takes a cause, so its message is taken from that cause.
 */
package jp.co.eldalio.uecs.core.component;

/**
 * コンポーネントの処理に失敗した場合の例外。
 */
public class ComponentException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ。
     * @param cause 原因
     */
    public ComponentException(Throwable cause) {
        super(cause);
    }
}

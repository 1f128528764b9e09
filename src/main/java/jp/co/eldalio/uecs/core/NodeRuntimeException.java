/*
 * Unchecked exception for node failures. Each constructor passes its message and cause straight to
 * RuntimeException, so callers never have to declare it.
 */
package jp.co.eldalio.uecs.core;

public class NodeRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 8193119332601126096L;

  public NodeRuntimeException() {
  }

  public NodeRuntimeException(String message) {
    super(message);
  }

  public NodeRuntimeException(Throwable cause) {
    super(cause);
  }

  public NodeRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}

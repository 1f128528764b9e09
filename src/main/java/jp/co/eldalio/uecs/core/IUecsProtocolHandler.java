/*
 * Handles requests arriving for one port; handle may throw any Exception.
 */
package jp.co.eldalio.uecs.core;

public interface IUecsProtocolHandler {

  int getPort();

  void handle(UecsRequest req, UecsResponse res) throws Exception;

  void handleException(UecsRequest req, UecsResponse res, Exception e);
}

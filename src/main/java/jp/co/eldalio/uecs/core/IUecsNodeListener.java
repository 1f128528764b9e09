/*
 * Callbacks a node uses to report start, stop, status changes and exceptions.
 */
package jp.co.eldalio.uecs.core;

public interface IUecsNodeListener {

  public void nodeStarted(IUecsNode node);

  public void nodeStopped(IUecsNode node);

  public void handleNodeException(IUecsNode node, Exception e);

  public void nodeStatusChanged(IUecsNode node);
}

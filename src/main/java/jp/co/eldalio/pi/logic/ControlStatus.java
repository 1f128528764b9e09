package jp.co.eldalio.pi.logic;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 制御状態を保持する。
 *
 */
public class ControlStatus extends MapParams {

}

package jp.co.eldalio.pi.logic;

/**
 * Logicイベント処理ハンドラ。
 *
 */
public interface ILogicListener {

	/**
	 * Logicが開始された時に呼ばれる。
	 * @param logic 送信元のLogicオブジェクト
	 */
	public void logicStarted(ControlLogic logic);

	/**
	 * Logicが停止された時に呼ばれる。
	 * @param logic 送信元のLogicオブジェクト
	 */
	public void logicStopped(ControlLogic logic);

	/**
	 * Logicが実行された時に呼ばれる。
	 * @param logic 送信元のLogicオブジェクト
	 */
	public void logicExecuted(ControlLogic logic);

	/**
	 * 例外が発生した時に呼ばれる。
	 * @param logic 送信元のlogicオブジェクト
	 * @param e 例外オブジェクト
	 */
	public void handleLogicException(ControlLogic logic, LogicException e);

}

package jp.co.eldalio.pi.logic;

/**
 * 制御パラメータ変更ハンドラ。
 *
 */
public interface IControlParamsListener {

	/**
	 * 値が変更された時に呼び出される。
	 * @param key キー
	 * @param value 値
	 */
	public void onControlParamChanged(String key, Number value);

}

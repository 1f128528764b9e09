/*
 * Contract for an LCD that can refresh its display and show a varargs list of strings.
 */
package jp.co.eldalio.pi.device;

public interface ILcdDevice {

	public void onDisplay() throws Exception;

	/**
	 * 汎用的な表示コマンドを提供します
	 * (直接HW_DEVに使う関係で名称を統一したい為)
	 *
	 */
	public void displayStrings(String ... text);

}

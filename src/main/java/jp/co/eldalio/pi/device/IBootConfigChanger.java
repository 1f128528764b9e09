package jp.co.eldalio.pi.device;

/**
 * Raspberry PI起動時の設定ファイルでデバイスが設定変更する際に
 * 実装するインターフェース。
 * 
 */
public interface IBootConfigChanger {
	
	/**
	 * Raspberry PI起動時の設定ファイル（config.txt）に設定するデバイス固有の
	 * 設定文字列を取得します。
	 * @return 設定文字列。
	 */
	String[] getConfigParameters();
}

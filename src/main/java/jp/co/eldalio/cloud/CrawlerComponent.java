/*
 * Answers whether the crawler function is licensed: the constructor runs init, which checks the
 * FUNC_CRAWLER bit with LicenseManager and stores the result in licenseEnabled.
 */
package jp.co.eldalio.cloud;

import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.LicenseManager;

/**
 * Webクローラコンポーネントクラス
 *
 */
public class CrawlerComponent implements ILicensee{

	/** Licence有効フラグ */
	private boolean licenseEnabled;

	/**
	 * コンストラクタ
	 */
	public CrawlerComponent() {
		this.init();
	}

	/**
	 * 機能コードを取得する
	 * @see jp.co.eldalio.pi.ILicensee#getFunctionCode()
	 */
	@Override
	public int getFunctionCode() {
		return ILicensee.FUNC_CRAWLER;
	}

	/**
	 * 初期化
	 */
	public synchronized void init() {
		int functionCode = this.getFunctionCode();
		if (LicenseManager.isValidFunction(functionCode)) {
			licenseEnabled = true;
		} else {
			licenseEnabled = false;
		}
	}

	/**
	 * ライセンスが有効かどうかを取得する
	 * @return ライセンスが有効かどうか
	 */
	public static boolean isLicensed() {
		// A new instance is built on every call, so the answer follows the license state at the
		// moment of the call rather than a cached flag.
		CrawlerComponent comp = new CrawlerComponent();
		return comp.licenseEnabled;

	}

}

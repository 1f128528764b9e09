/*
 * Immutable license record whose number, type, code and expiry date are all set once, in the
 * constructor. Only the type, code and expiry have getters; the number has none.
 */
package jp.co.eldalio.pi;

import java.util.Date;

/**
 * ライセンス情報
 */
public class License {

	/** ライセンス番号 */
	private final int no;

	/** ライセンス種別 */
	private final LicenseType licenseType;

	/** ライセンスコード */
	private final String licenseCode;

	/** 有効期限(無期限はnull) */
	private final Date expirationDate;

	/**
	 * コンストラクタ。
	 * @param no ライセンス番号
	 * @param licenseType ライセンス種別
	 * @param licenseCode ライセンスコード
	 * @param expirationDate 有効期限
	 */
	public License(int no, LicenseType licenseType, String licenseCode, Date expirationDate) {
		this.no = no;
		this.licenseType = licenseType;
		this.licenseCode = licenseCode;
		this.expirationDate = expirationDate;
	}

	public LicenseType getLicenseType() {
		return licenseType;
	}

	public String getLicenseCode() {
		return licenseCode;
	}

	/**
	 * Returns the stored Date itself; because Date is mutable, a caller changing it alters this
	 * record's expiry even though the field is final.
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}
}

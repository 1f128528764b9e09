package jp.co.eldalio.uecs.core;

/**
 * CCMの登録サービスリスナ.
 */
public interface ICcmServiceListener {

	/**
	 * DataCcmパケットを送信した.
	 */
	void ccmSent( CcmService service, Ccm sentCcm );

	/**
	 * CCMを受信した.
	 * 値は受信したCCMと同じ値が設定される。
	 */
	void ccmReceived( CcmService service, Ccm rccm );

	/**
	 * CCMの値が変更される.
	 */
	void ccmValueChanged( CcmService service, Ccm sentCcm );

	/**
	 * CCMレコードの有効期限が切れる.
	 */
	void ccmExpired( CcmService service, Ccm sentCcm );
}

package jp.co.eldalio.pi.device;

import jp.co.eldalio.cloud.EldalioCloudClient;

/**
 * クラウドリンクが明示的に必要なデバイスのインターフェース。
 * 
 */
public interface ICloudLinkDevice extends IDevice {

	/**
	 * クラウドリンクのハンドラーを設定します。
	 * @param arsClient CloudLinkのインスタンス。
	 * @throws DeviceException インターフェースが設定されない場合はエラーが発生。
	 */
	void onCloudLink(final EldalioCloudClient arsClient) throws DeviceException;
}

package jp.co.eldalio.pi.device;

/**
 * Callbacks for start, stop and exceptions raised inside a device.
 */
public interface IDeviceListener {

	void deviceStarted(IDevice device);

	/**
	 * デバイスが停止された時に呼ばれます。
	 * @param device
	 */
	void deviceStopped(IDevice device);

	/**
	 * デバイスの内部処理が原因で例外を受け取った時に
	 * 親クラスへルーティングするためのコールバックです。
	 *
	 * @param device
	 * @param e
	 */
	void handleDeviceException(IDevice device, DeviceException e);

}

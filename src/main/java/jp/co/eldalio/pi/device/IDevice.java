/*
 * Contract for a managed hardware device identified by a Long id. It owns a MapParams config, a
 * set of named IDataPort channels, an IUecsNode and IDeviceListener callbacks. Per the Javadoc,
 * the lifecycle runs init(), then start(), then afterComponentStarted() once every device has
 * started, with stop() and restart() after that. install, uninstall, executeCommand and saveConfig
 * report failure as DeviceException.
 */
package jp.co.eldalio.pi.device;

import java.util.Collection;

import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.util.MapParams;

public interface IDevice {

	/**
	 * DeviceManagerで行われるため通常は使いません。
	 * dev_idを取得したい場合に便利
	 */
	public String KEY_DEVICE_NAME = "DeviceName";

	/** 状態センス間隔(秒) 0は常時 */
	public String KEY_SENSE_INTERVAL = "SenseInterval";

	/**
	 * String keys used in the MapParams passed to and returned from executeCommand.
	 */
	String PARAM_COMMAND = "command";
	String PARAM_COMMAND_RESULT = "result";
	String PARAM_END_DEVICE_ID = "endDeviceId";

	/** 校正値 */
	public String PARAM_CALIBRATION_VALUE = "calibrationValue";

	/**
	 * 動作を停止している
	 */
	int STATE_STOPPED = -1;

	/** 正常動作中 */
	int STATE_NORMAL = 0;

	/** 何か異常があり注意状態 */
	int STATE_ATTENTION = 1;

	/** 異常発生 */
	int STATE_ALART = 2;

	/**
	 * @return デバイスID
	 */
	public Long getId();

	/**
	 * Returns one of the STATE_ constants: -1 stopped, 0 normal, 1 attention, 2 STATE_ALART.
	 */
	public int getState();

	boolean isEnabled();
	void setEnabled(boolean enabled);

	MapParams getConfig();

	IDataPort getPort(String portId);

	/**
	 * @param port 追加するポート
	 */
	void addPort(IDataPort ... port);

	void removePort(String ... portIds);

	/**
	 * デバイスに設定されている全てのポートを削除します
	 */
	void clearPorts();


	/**
	 * @return デバイスに関連づけられている名前つきのデータポートを返します。<br/>
	 */
	Collection<IDataPort> getDataPorts();

	/**
	 * @return ノードを返します。
	 */
	IUecsNode getNode();

	void setNode(IUecsNode node);

	void addListener(IDeviceListener ... listener);
	Collection<IDeviceListener> getListeners();
	void removeListener(IDeviceListener ... listener);

	/**
	 * インスタンスを正しく動作させるための初期化処理を行います
	 */
	void init();

	/**
	 * このデバイスを動作させ始めます。<br/>
	 * 自動的に次のようなタイミングでは呼ばれます。
	 * （ハードによっては動作開始させない場合も有り得ます）
	 *
	 * 1）VMの起動後の初期化時（設定が存在している場合。ただしUecsNodeの初期化完了後）<br/>
	 * 2）新規にデバイスのインスタンスを作成された時<br/>
	 * 　2)－ａ管理画面で、このデバイスのハードウェアを使用しないように設定された時<br/>
	 * 　2)－ｂ管理画面で、このデバイスのイベント定義を変更された時<br/>
	 * 　2)－ｃ管理画面でこのデバイスの構成を変更された時
	 *
	 *
	 */
	void start();

	/**
	 * 全てのデバイスのstart()後に呼ばれる
	 * 外部へのメッセージ送信やリクエスト送信なども安全に可能
	 */
	void afterComponentStarted();

	void stop();

	void restart();

	void install() throws DeviceException;

	void uninstall() throws DeviceException;

	MapParams executeCommand(MapParams command) throws DeviceException;

	void saveConfig() throws DeviceException ;
}

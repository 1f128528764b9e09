package jp.co.eldalio.pi.device;

/**
 * A listener may be added to several ports, so use the port argument to tell them apart.
 */
public interface IDataPortListener {

	/**
	 * ポートのデータが更新された時に呼び出されます。<br/>
	 * デバイス毎の状態遷移などをこの時点で行います。<br/>
	 * 送信対象でない場合でも状態が更新されている時にも呼ばれます。<br/>
	 *
	 * XXX: リスナーなのでイベント発生元に戻ってくる可能性が有ります。<br/>
	 * XXX: 処理コストに気をつけて下さい。<br/>
	 *
	 * @param port このポートを通して値を取得できます
	 */
	void portDataUpdated(IDataPort port);

}

/*
 * Binds one CCM to a node and a set of listeners, keeping the CCM to send, the last received CCM,
 * the last update time and an expiry flag. Received CCMs arrive through setAcceptCcm and local
 * changes through updateValue. Both end in update, which stamps the time, queues a broadcast data
 * packet on the node for send CCMs whose level acks or has category S, and notifies listeners.
 * checkExpiration marks a received value expired once its level's available time passes, and
 * requestData broadcasts a search packet for category B receive CCMs.
 */
package jp.co.eldalio.uecs.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import jp.co.eldalio.uecs.core.protocol.DataCcm;
import jp.co.eldalio.uecs.core.protocol.SearchCcm;

/**
 * 通信対象のパラメータオブジェクト.<p>
 * 送信ccmと受信ccmは通信仕様が対象となる。<br>
 * 値は対象となるCCM IDのSideと同じCCM IDの値となる。
 */
public class CcmService {

	private Ccm rccm;
	private Ccm ccm;
	/**
	 * Long.MIN_VALUE marks never updated; checkExpiration does nothing until a real time is
	 * stored.
	 */
	private long updateTime = Long.MIN_VALUE;
	/**
	 * A set, so registering the same listener twice has no extra effect; every notification loop
	 * iterates a toArray snapshot, so a listener may add or remove listeners during a callback.
	 */
	private Set<ICcmServiceListener> listeners = Collections.synchronizedSet( new HashSet<ICcmServiceListener>() );
	private UecsNode node;
	private String name;
	/**
	 * Starts true, so a service that has never been updated reads as expired.
	 */
	private boolean isExpired = true;
	private boolean isEnable = true;
	
	/**
	 * ccm は送信するccmとして生成すること。
	 * 受信ccmを設定する場合はsetAcceptCcm()を使う。
	 * @param ccm 送信ccm
	 */
	public CcmService( Ccm ccm ) {
		this.ccm = ccm;
	}

	public String getName() { return name; }
	
	public void setName( String name ) {
		this.name = name;
	}

	public void addListener( ICcmServiceListener... listener ) {
		if ( listener == null || listener.length == 0 ) {
			throw new IllegalArgumentException( "Missing listener argument." );
		}
		Collections.addAll( listeners, listener );
	}

	public void removeListener( ICcmServiceListener... listener ) {
		if ( listener == null || listener.length == 0 ) {
			throw new IllegalArgumentException( "Missing listener argument." );
		}
		for ( ICcmServiceListener lsn : listener ) {
			listeners.remove( lsn );
		}
	}
	
	Collection<ICcmServiceListener> getListeners() {
		return listeners;
	}
	
	/**
	 * 受付けた CCM リクエスト のオリジナルオブジェクトを取得する.
	 * @return 受け付けた CCM リクエスト.<br>複数CCM設定の場合は、最後に設定された値.<br>未受信の場合は、null.
	 */
	public Ccm getAcceptCcm() {
		return rccm;
	}
	
	/**
	 * このオブジェクトが扱うCCMを取得する.
	 */
	public Ccm getCcm() {
		return ccm;
	}
	
	/**
	 * 送信ccmまたは受信ccmの最終更新時刻を返す.<br>getCcm()と混同しないこと
	 */
	public long getUpdateTime() {
		return updateTime;
	}
	
	/**
	 * 送信ccmまたは受信ccmの更新可否を返す
	 * @return true=更新無し。
	 */
	public boolean isExpired() {
		return isExpired;
	}
	
	/**
	 * CCMの実行可否を取得する.
	 * @return true=実行可能。falseの場合はCCMを無視する。
	 */
	public boolean isEnable() {
		return isEnable;
	}

	/**
	 * CCMの実行可否を設定する.
	 * @param isActive true=実行可能。falseの場合はCCMを無視する。
	 */
	public void setEnable( boolean isActive ) {
		isEnable = isActive;
	}
	
	protected void onStart( IUecsNode node ) throws Exception {
	}

	protected void onStop( IUecsNode node ) throws Exception {
	}

	/**
	 * Bランクの受信ccmの場合はsearchCcmを送信する。
	 * それ以外の場合は何もしない。
	 */
	public void requestData() {
		// stop中はsearchCcmを送信しない
		if ( node == null 
			|| ccm.getLevel() == null || ccm.getLevel().getCategory() != 'B' 
			|| ccm.getSide() != 'R' ) {
			return;
		}
		// Copies version, type, room, region and order from this CCM and sends the result to the
		// node's broadcast address on the port SearchCcm reports.
		SearchCcm req = new SearchCcm();
		req.setUecsVersion( ccm.getUecsVersion() );
		req.setType( ccm.getType() );
		req.setRoom( ccm.getRoom() );
		req.setRegion( ccm.getRegion() );
		req.setOrder( ccm.getOrder() );

		// searchCcmの送信
		node.sendPacket( node.getBroadcastAddress(), req.getPort(), req.toXmlBytes() );
	}

	// 受信したccmを処理する
	public void setAcceptCcm( Ccm rccm ) {
		// The received value passes through text formatted with the received CCM's cast and is
		// reparsed with this CCM's format; for example a received 12.34 with cast 1 becomes
		// "12.3", so 12.3 is stored. ccmValueChanged from update fires before ccmReceived, and
		// ccmReceived fires even when update returned early.
		this.rccm = rccm;
		
		// 受信ccmの値でccmを更新し、ccmReceivedにも同じccmを渡す
		this.updateValue( rccm.getStringValue() );
		for ( ICcmServiceListener l : listeners.toArray( new ICcmServiceListener[0] ) ) {
			l.ccmReceived( this, this.ccm );
		}
	}

	void setNode( UecsNode node ) {
		this.node = node;
	}
	
	public IUecsNode getNode() {
		return node;
	}
	
	public void updateValue( Number value ) {
		ccm.setValue( value );
		update();
	}

	/**
	 * CCMパラメータの値を更新する.
	 */
	public void updateValue( String value ) {
		ccm.setValue( value );
		update();
	}

	/**
	 * CCMパラメータを時刻付きで更新する.<br>
	 * 有効期限を過ぎた時刻の場合は期限切れとする。
	 */
	public void setValue( long time, Number value ) {
		// Does not call update, so nothing is sent and no listener is told. With an available time
		// of 60000 ms, a time stamped 90 s ago is stored as already expired; the level must be
		// set.
		ccm.setValue( value );
		updateTime = time;
		if ( System.currentTimeMillis() - time > ccm.getLevel().getAvailableTime() ) {
			isExpired = true;
		}
		else {
			isExpired = false;
		}
	}

	private void update() {
		// Time and expiry are refreshed before the early returns, so even a null value or a
		// stopped node counts as fresh.
		updateTime = System.currentTimeMillis();
		isExpired = false;
		// 値が無ければ値送信自体を行わない
		if ( ccm == null || ccm.getNumberValue() == null ) {
			return;
		}
		// stop中は値送信、通知を行わない
		if ( node == null || !node.isActive() ) {
			return;
		}
		if ( !isEnable() ) {
			return;
		}
		
		// Only send CCMs whose level acks or has category S are broadcast. The packet is built
		// inside the task, so it carries the value current when the task runs.
		if ( ccm.getLevel() != null && ccm.getSide() == 'S' && ( ccm.getLevel().isAck() || ccm.getLevel().getCategory() == 'S' ) ) {
			node.executeTask( 
				new Callable<Void>() {
					public Void call() {
						DataCcm dccm = createDataCcm( ccm );
						node.sendPacket( node.getBroadcastAddress(), dccm.getPort(), dccm.toXmlBytes() );
						for ( ICcmServiceListener l : listeners.toArray( new ICcmServiceListener[0] ) ) {
							l.ccmSent( CcmService.this, ccm );
						}
						return null;
					}
			});
		}
		for ( ICcmServiceListener l : listeners.toArray( new ICcmServiceListener[0] ) ) {
			l.ccmValueChanged( this, ccm );
		}
	}
	
	void checkExpiration() {
		// Only received values time out here, since a service with no accepted CCM is skipped.
		// ccmExpired fires once per expiry, because isExpired stays true until the next update.
		if ( !isExpired() && getAcceptCcm() != null && updateTime > Long.MIN_VALUE ) {
			if ( System.currentTimeMillis() - updateTime > ccm.getLevel().getAvailableTime() ) {
				isExpired = true;
				for ( ICcmServiceListener l : listeners.toArray( new ICcmServiceListener[0] ) ) {
					l.ccmExpired( this, ccm );
				}
			}
		}
	}
	
	DataCcm createDataCcm( Ccm ccm ) {
		// Copies the CCM's fields but not its side or level, and stamps the node's IP address, so
		// node must be set.
		DataCcm dccm = new DataCcm();
		dccm.setUecsVersion( ccm.getUecsVersion() );
		dccm.setType( ccm.getType() );
		dccm.setRoom( ccm.getRoom() );
		dccm.setRegion( ccm.getRegion() );
		dccm.setOrder( ccm.getOrder() );
		dccm.setPriority( ccm.getPriority() );
		dccm.setIpAddress( node.getIpAddress() );
		dccm.setCast( ccm.getCast() );
		dccm.setUnit( ccm.getUnit() );
		dccm.setValue( ccm.getNumberValue() );
		return dccm;
	}
}

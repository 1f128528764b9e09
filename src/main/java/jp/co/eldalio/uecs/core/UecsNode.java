/*
 * Runs one UECS node: it opens a UDP receiver per registered protocol handler, broadcasts CCM
 * values on fixed cycles, and manages attached components and listeners. init must run before
 * start, because init reads config to choose the network interface, IP address and broadcast
 * address, and to create the Cnd service. start then opens the send socket, starts receivers and
 * components, and schedules one CycleTask per CCM service with a positive cycle time. Received
 * datagrams are handed to a three-thread event pool, where ReceiveTask runs the handler and sends
 * any valid response through sendPacket. Errors raise bits in the shared status word and are
 * passed to listeners through notifyException.
 */
package jp.co.eldalio.uecs.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.uecs.core.ccm.CndCcm;
import jp.co.eldalio.uecs.core.ccm.OprCcm;
import jp.co.eldalio.uecs.core.component.ComponentException;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.protocol.DataCcm;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * UECSノードの実装クラス。
 */
public class UecsNode implements IUecsNode {

	/**
	 * UECSのプロトコルを受信し、
	 * 登録済みのプロトコルハンドラに受信処理を委譲するクラス。<br>
	 * 別スレッドのタスクとして実行されるクラス。
	 *
	 */
	private class ReceiveTask implements Runnable {
		/** プロトコルハンドラ */
		private IUecsProtocolHandler handler;
		/** リクエスト */
		private UecsRequest req;

		/**
		 * コンストラクタ。
		 * @param handler プロトコルハンドラ
		 * @param data データ
		 * @param from 送信元アドレス
		 */
		private ReceiveTask(IUecsProtocolHandler handler, byte[] data, InetAddress from) {
			this.handler = handler;
			// The receive time is taken when the task is built on the receiver thread, not when
			// the pool later runs it.
			this.req = new UecsRequest(from, handler.getPort(), data, System.currentTimeMillis());
		}
		@Override
		public void run() {
			UecsResponse res = new UecsResponse();
			try {
				// The handler fills res; a reply is sent only if the handler made the response
				// valid.
				handler.handle(req, res);
				if (res.isValid()) {
					sendPacket(res.getAddress(), res.getPort(), res.getData());
				}
			} catch (Exception e) {
				// The same status bit is set by CycleTask when a send fails, and cleared by
				// CycleTask after a good send; this task only sets it.
				onStatus(2097152);
				handler.handleException(req, res, e);
			}
		}
	}

	/**
	 * 一定周期でデータ送信を行うクラス。<br>
	 * 指定された周期に従って、別スレッドのタスクとして実行されるクラス。
	 *
	 */
	private class CycleTask implements Runnable {
		/** 処理対象のサービス */
		private CcmService sv;
		/**
		 * コンストラクタ。
		 * @param def サービス
		 */
		private CycleTask(CcmService def) {
			this.sv = def;
		}

		@Override
		public void run() {
			// A disabled service keeps its schedule but does nothing on each tick, so it can be
			// re-enabled without rescheduling.
			if (!sv.isEnable()) {
				return;
			}
			Ccm ccm = sv.getCcm();
			// A sending-side CCM broadcasts its value; a receiving-side CCM only uses the tick to
			// check whether its last received value has expired.
			if ('S' == ccm.getSide()) {
				// Nothing is broadcast until the service holds a numeric value.
				if (ccm.getNumberValue() != null) {
					try {
						DataCcm dccm = sv.createDataCcm(ccm);
						sendPacket(getBroadcastAddress(), dccm.getPort(), dccm.toXmlBytes());
						// Listeners are told only after the packet has gone out; if one throws,
						// the catch below sets the error bit even though the send succeeded.
						for (ICcmServiceListener lsn : sv.getListeners()) {
							lsn.ccmSent(sv, dccm);
						}
						offStatus(2097152);
					} catch (Exception e) {
						onStatus(2097152);
						notifyException(e);
					}
				}
			} else if ('R' == ccm.getSide()) {
				sv.checkExpiration();
			}
		}
	}

	/**
	 * 並列実行クラス
	 */
	private class ExecTask implements Runnable {
		/** コーラブル */
		private Callable<?> callable;

		private ExecTask(Callable<?> callable) {
			this.callable = callable;
		}
		@Override
		public void run() {
			try {
				// The callable's return value is discarded; only an exception is acted on.
				callable.call();
			} catch (Exception e) {
				notifyException(e);
			}
		}
	}

	/**
	 * UDPポートを開いて、受信処理を待機するクラス。<br>
	 * 別スレッドで実行されるクラス。
	 *
	 */
	private class UdpServer implements Runnable {
		/** ソケット */
		private DatagramSocket receiveSocket;
		/** サーバースレッド */
		private Thread thread;
		/** プロトコルハンドラ */
		private IUecsProtocolHandler handler;
		/** サーバーが稼働しているか判定するフラグ */
		private boolean running = true;

		public UdpServer(IUecsProtocolHandler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// The buffer and packet are reused for every datagram, so each payload is copied out
			// below before another thread sees it.
			byte[] buffer = new byte[512];
			DatagramPacket packet = new DatagramPacket(buffer, 512);
			while (running) {
				try {
					receiveSocket.receive(packet);
					int start = packet.getOffset();
					int len = packet.getLength();
					// null文字を除去
					for (int i = len - 1; i >= 0; i--) {
						if (buffer[i] != 0) {
							break;
						}
						len--;
					}
					// The copy is needed because the next receive overwrites buffer while the
					// ReceiveTask may still be running.
					byte[] data = new byte[len];
					System.arraycopy(buffer, start, data, 0, len);
					InetAddress address = packet.getAddress();
					// The handler runs on the event pool, so a slow handler does not block the
					// next receive.
					eventExecutor.execute(new ReceiveTask(handler, data, address));

					offStatus(1048576);

				} catch (SocketException e) {
					// クローズ済みの場合は無視
					break;

				} catch (Exception e) {
					// Other errors keep the loop running; the bit is cleared again on the next
					// successful receive.
					onStatus(1048576);
					notifyException(e);
				}
			}

		}
		/**
		 * サーバーを起動します。
		 */
		public synchronized void start() {
			try {
				receiveSocket = new DatagramSocket(null);
				// Address reuse must be set before bind, which is why the socket is created
				// unbound. Reuse lets this socket share the port with other sockets that enable
				// it.
				receiveSocket.setReuseAddress(true);
				receiveSocket.bind(new InetSocketAddress(handler.getPort()));
				thread = new Thread(this);
				thread.start();
			} catch (SocketException e) {
				onStatus(67108864);
				notifyException(e);
				// The failure is reported to listeners and also rethrown, so Node.start rolls
				// back.
				throw new NodeRuntimeException(e);
			}
		}
		/**
		 * サーバーを停止します。
		 */
		public synchronized void stop() {
			// The flag is cleared before the socket is closed so that the receive loop exits
			// rather than retrying.
			running = false;
			if (receiveSocket != null && !receiveSocket.isClosed()) {
				receiveSocket.close();
			}
			receiveSocket = null;
			thread = null;
		}
	}


	/** 遅延時間のキー */
	private static final String DELAY_TIME = "delay_time";
	/** デフォルトの遅延時間 */
	private static final long DEFAULT_DELAY = 50;

	/** 送信に使うソケット */
	private DatagramSocket sendSocket = null;
	/** ブロードキャストのアドレス */
	private InetAddress broadcastAddress;
	/** 設定情報 */
	private MapParams config = new MapParams();
	/** IPアドレス */
	private InetAddress ipAddress;
	/** ノードの表示名 */
	private String name;
	/** 稼働状態を表すフラグ */
	private boolean isActive = false;
	/** ステータス */
	private int status = 0;
	/** UECSバージョン */
	private String uecsVersion;
	/** UECS-ID */
	private String uecsID;
	/** ベンダー */
	private String vender;

	/** ネットワークインターフェース */
	private NetworkInterface networkInterface;
	/** MACアドレス */
	private byte[] macAddress;

	/** 設定情報。Cnd属性を持ったサービス */
	private CcmService cndCcmService;

	/** CCM用スレッド */
	private ScheduledExecutorService cycleExecutor;
	/** サービスごとの周期タスク */
	private Map<CcmService, ScheduledFuture<?>> cycleFutures = Collections.synchronizedMap(new HashMap<CcmService, ScheduledFuture<?>>());
	/** 外部イベント用スレッド */
	private ExecutorService eventExecutor;

	/** 登録済みCCMリスト */
	private List<CcmService> ccmList = Collections.synchronizedList(new ArrayList<CcmService>());
	/** 登録済みUDPサーバ */
	private List<UdpServer> servers = Collections.synchronizedList(new ArrayList<UdpServer>());
	/** 登録済みプロトコルハンドラ */
	private List<IUecsProtocolHandler> protocols = Collections.synchronizedList(new ArrayList<IUecsProtocolHandler>());
	/** 登録済みコンポーネント */
	private Map<Long, IComponent> componentMap = Collections.synchronizedMap(new LinkedHashMap<Long, IComponent>());
	/** 登録済みリスナー */
	private Set<IUecsNodeListener> listeners = Collections.synchronizedSet(new HashSet<IUecsNodeListener>());


	@Override
	public void addListener(IUecsNodeListener... listener) {
		if (listener == null || listener.length == 0) {
			throw new IllegalArgumentException("Missing listener argument.");
		}
		Collections.addAll(listeners, listener);
	}


	@Override
	public List<IUecsNodeListener> getListeners() {
		// Returns a snapshot, so callers can iterate while listeners are added or removed.
		return new ArrayList<IUecsNodeListener>(listeners);
	}


	@Override
	public void removeListener(IUecsNodeListener... listener) {
		if (listener == null || listener.length == 0) {
			throw new IllegalArgumentException("Missing listener argument.");
		}
		for (IUecsNodeListener lsn : listener) {
			listeners.remove(lsn);
		}
	}

	@Override
	public void addCcmService(CcmService... ccmService) {
		if (ccmService == null || ccmService.length == 0) {
			throw new IllegalArgumentException("Missing ccmService argument.");
		}
		for (CcmService ccmSv : ccmService) {
			ccmSv.setNode(this);
			ccmList.add(ccmSv);
			if (isActive) {
				// A service added while the node is running starts its cycle at once with no
				// start-up delay. Services added while stopped are scheduled later by start.
				long time = ccmSv.getCcm().getLevel().getCycleTime();
				if (time > 0) {
					cycleFutures.put(ccmSv, cycleExecutor.scheduleAtFixedRate(new CycleTask(ccmSv), 0, time, TimeUnit.MILLISECONDS));
				}
			}
		}
	}

	@Override
	public void clearCcmServices() {
		// Each service is detached from this node before the list is emptied, but any scheduled
		// cycle futures are left as they are.
		for (CcmService sv : ccmList) {
			sv.setNode(null);
		}
		ccmList.clear();
	}

	@Override
	public void addProtocol(IUecsProtocolHandler... protocol) {
		if (protocol == null || protocol.length == 0) {
			throw new IllegalArgumentException("Missing protocol argument.");
		}
		Collections.addAll(protocols, protocol);
	}

	@Override
	public void clearProtocols() {
		protocols.clear();
	}

	@Override
	public int countCcm() {
		return ccmList.size();
	}


	public void executeTask(Callable<?> task) {
		final ExecTask exe = new ExecTask(task);
		// Before start, or after stop has cleared the pool, the task runs on the caller's thread
		// instead.
		if (eventExecutor != null) {
			eventExecutor.execute(exe);
		} else {
			exe.run();
		}
	}


	@Override
	public InetAddress getBroadcastAddress() {
		return broadcastAddress;
	}


	@Override
	public int getCcmIndex(CcmService ccm) {
		// Returns -1 when the service is not registered.
		return ccmList.indexOf(ccm);
	}


	@Override
	public CcmService getCcmService(int index) {
		// An out-of-range index returns null instead of throwing.
		if (index < 0 || index > ccmList.size() - 1) {
			return null;
		}
		return ccmList.get(index);
	}


	@Override
	public MapParams getConfig() {
		return config;
	}


	@Override
	public InetAddress getIpAddress() {
		return ipAddress;
	}


	protected void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}


	@Override
	public byte[] getMacAddress() {
		return macAddress;
	}


	@Override
	public NetworkInterface getNetworkInterface() {
		return networkInterface;
	}


	@Override
	public String getName() {
		return name;
	}


	@Override
	public String getUecsID() {
		return uecsID;
	}


	@Override
	public String getUecsVersion() {
		return uecsVersion;
	}


	@Override
	public String getVender() {
		return vender;
	}


	@Override
	public int getStatus() {
		return status;
	}


	@Override
	public ActionMode getActionMode() {
		// The action mode lives in bits 16 to 19 of the status word.
		int modeBits = status & 0xf0000;
		return ActionMode.getMode(modeBits);
	}


	@Override
	public void setActionMode(ActionMode mode) {
		// The old mode bits are subtracted, then the new ones are added. For example, status
		// 0x30001 with mode 0x10000 becomes 0x00001, then 0x10001. This assignment does not go
		// through setStatus, so listeners are not notified.
		int modeBits = status & 0xf0000;
		status -= modeBits;
		status += mode.getBits();
	}


	@Override
	public boolean isActive() {
		return isActive;
	}


	@Override
	public List<CcmService> listCcmService() {
		return new ArrayList<CcmService>(ccmList);
	}


	@Override
	public void removeCcmService(CcmService... ccmService) {
		if (ccmService == null || ccmService.length == 0) {
			throw new IllegalArgumentException("Missing ccmService argument.");
		}
		for (CcmService ssmSv : ccmService) {
			listeners.remove(ssmSv);
			ScheduledFuture<?> future = cycleFutures.remove(ssmSv);
			if (future != null) {
				// cancel(false) lets a cycle that is already running finish; it only stops later
				// runs.
				future.cancel(false);
			}
			// The node link is cleared only if the service was actually registered.
			if (ccmList.remove(ssmSv)) {
				ssmSv.setNode(null);
			}
		}
	}


	@Override
	public void removeAllListeners() {
		listeners.clear();
	}


	@Override
	public IComponent getComponent(Long componentId) {
		return componentMap.get(componentId);
	}


	@Override
	public void addComponent(IComponent... component) {
		if (component == null || component.length == 0) {
			throw new IllegalArgumentException("Missing component argument.");
		}
		for (IComponent c : component) {
			// A component with an id already present replaces the earlier one, and the replaced
			// component is neither stopped nor detached.
			componentMap.put(c.getId(), c);
			c.setNode(this);
		}
	}


	@Override
	public List<IComponent> listComponents() {
		return new ArrayList<IComponent>(componentMap.values());
	}


	@Override
	public <V extends IComponent> List<V> listComponents(Class<V> clazz) {
		// Matches keep the map's insertion order; the unchecked cast is safe because isInstance is
		// checked first.
		List<V> result = new ArrayList<V>();
		for (IComponent cmp : listComponents()) {
			if (clazz.isInstance(cmp)) {
				result.add((V) cmp);
			}
		}
		return result;
	}


	@Override
	public IComponent removeComponent(Long componentId) {
		IComponent compo = componentMap.get(componentId);
		if (compo != null) {
			try {
				// A failing stop is reported but does not block removal; the component is still
				// detached and removed.
				compo.stop();
			} catch (ComponentException e) {
				notifyException(e);
			}
			compo.setNode(null);
		}
		return componentMap.remove(componentId);
	}


	@Override
	public void clearComponents() {
		// Only empties the map; the components are not stopped or detached.
		componentMap.clear();
	}

	/**
	 * パケットを送出します。
	 * @param address 送出先アドレス
	 * @param port ポート
	 * @param data データ
	 */
	@Override
	public void sendPacket(InetAddress address, int port, byte[] data) {
		// Before start or after stop there is no send socket, and the packet is silently dropped.
		if (sendSocket == null) {
			return;
		}

		try {
			DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
			sendSocket.send(packet);
		} catch (IOException e) {
			// I/O failures are rethrown unchecked, so callers such as CycleTask and ReceiveTask
			// catch them as plain exceptions.
			throw new NodeRuntimeException(e);
		}
	}


	public void setBroadcastAddress(InetAddress broadcastAddress) {
		this.broadcastAddress = broadcastAddress;
	}


	public void setName(String name) {
		this.name = name;
	}


	public void setUecsID(String uecsID) {
		this.uecsID = uecsID;
	}


	public void setUecsVersion(String uecsVersion) {
		this.uecsVersion = uecsVersion;
		for (CcmService sv : ccmList) {
			sv.getCcm().setUecsVersion(uecsVersion);
		}
	}


	public void setVender(String vender) {
		this.vender = vender;
	}


	@Override
	public void setStatus(int status) {
		// Listeners are notified only on a real change, so repeated onStatus calls with a bit that
		// is already set stay silent.
		if (this.status != status) {
			this.status = status;
			for (IUecsNodeListener listener : listeners) {
				listener.nodeStatusChanged(this);
			}
		} else {
			this.status = status;
		}
	}


	@Override
	public void onStatus(int onBits) {
		// For example, status 0x1 with onStatus(0x100000) becomes 0x100001; offStatus with the
		// same argument gives 0x1 again.
		setStatus(status | onBits);
	}


	@Override
	public void offStatus(int offBits) {
		setStatus(status & (~offBits));
	}


	@Override
	public void init() {
		synchronized (this) {
			// The pool is created before the active check so that the exception below can be
			// delivered to listeners asynchronously.
			if (eventExecutor == null) {
				eventExecutor = Executors.newFixedThreadPool(3);
			}
			if (isActive()) {
				NodeRuntimeException e = new NodeRuntimeException("node is active.");
				notifyException(e);
				throw e;
			}
			// Calling init again drops every registered service, including any added by the
			// caller, and rebuilds the Cnd service from the current config.
			clearCcmServices();
			setUecsVersion(config.getString("UecsVersion", "1.00-E10"));
			setUecsID(config.getString("UecsId", ""));
			setName(config.getString("NodeName", ""));
			setVender(config.getString("Vendor", ""));
			CndCcm cndCcm = new CndCcm(this, config.getString("NodeType", "cXX"));
			cndCcm.setRoom(config.getInt("Room", 0));
			cndCcm.setRegion(config.getInt("Region", 0));
			cndCcm.setOrder(config.getInt("Order", 0));
			cndCcm.setPriority(config.getInt("Priority", 0));
			cndCcmService = new CcmService(cndCcm);
			cndCcmService.setEnable(true);
			cndCcmService.setName(getName());
			// The Cnd service starts with a value of 0, stamped with the current time.
			cndCcmService.setValue(System.currentTimeMillis(), 0);
			addCcmService(cndCcmService);

			// Clears every status bit, including the action mode.
			setStatus(0);
			try {
				NetworkInterface nic = null;
				InetAddress iadr = null;
				InetAddress tmp_adr = null;

				Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
				String nicId = config.getString("NicName");
				// The loop stops at the first interface that yields a 192.168.* IPv4 address. nic
				// ends up as the last non-loopback interface examined that matches NicName, or any
				// such interface when NicName is unset.
				for (; (nics.hasMoreElements() && iadr == null); ) {
					NetworkInterface n = nics.nextElement();
					if (n.isLoopback()) {
						continue;
					}
					if (nicId == null || nicId.equalsIgnoreCase(n.getName())) {
						nic = n;
						Enumeration<InetAddress> adds = nic.getInetAddresses();
						for (; adds.hasMoreElements(); ) {
							InetAddress adr = adds.nextElement();
							if (adr instanceof Inet4Address) {

								if (!adr.isLoopbackAddress()) {
									// tmp_adr is overwritten by each non-loopback IPv4 address
									// seen, so the fallback is the last such address found.
									tmp_adr = adr;
									if (adr.getHostAddress().startsWith("192.168.")) {
										iadr = adr;
										break;
									}
								}
							}
						}
					}
				}

				// 192.168.*が見つからなければtmp_adrを採用する
				if (iadr == null && tmp_adr != null) {
					iadr = tmp_adr;
				}

				if (nic == null) {
					throw new NodeRuntimeException("NetworkInterface binding failed.");
				}
				networkInterface = nic;
				// May be null if the interface has no hardware address or it cannot be read.
				macAddress = nic.getHardwareAddress();
				if (iadr == null) {
					try {
						// A failing local-host lookup leaves ipAddress null rather than aborting
						// init.
						iadr = InetAddress.getLocalHost();
					} catch (Exception e) {
						// no op
					}
				}
				ipAddress = iadr;

				String bc = config.getString("BroadcastAddress", "");
				if (bc.length() != 0) {
					InetAddress badr = InetAddress.getByName(bc);
					setBroadcastAddress(badr);
				} else {
					setBroadcastAddress(InetAddress.getByAddress(new byte[] { -1, -1, -1, -1 }));
				}

			} catch (Throwable t) {
				// Every failure, including a missing interface, is wrapped, reported and rethrown;
				// the Cnd service added above stays registered.
				onStatus(67108864);
				NodeRuntimeException e = new NodeRuntimeException(t);
				notifyException(e);
				throw e;
			}
		}

	}


	@Override
	public void start() {
		// This check runs outside the lock, so it only short-circuits once the node is already
		// active.
		if (isActive) {
			return;
		}
		synchronized (this) {
			if (eventExecutor == null) {
				eventExecutor = Executors.newFixedThreadPool(3);
			}
			if (cycleExecutor == null) {
				cycleExecutor = Executors.newSingleThreadScheduledExecutor();
			}
			try {
				sendSocket = new DatagramSocket();
				sendSocket.setBroadcast(true);

				for (IUecsProtocolHandler protocol : protocols) {
					UdpServer server = new UdpServer(protocol);
					server.start();
					servers.add(server);
				}

				// All components are initialised before any is started, and only those whose init
				// succeeded are started; each failure sets the bit and is reported without
				// stopping the rest.
				List<IComponent> safeComponents = new ArrayList<IComponent>();
				for (IComponent component : componentMap.values()) {
					try {
						component.init();
						safeComponents.add(component);
					} catch (Exception e) {
						onStatus(134217728);
						notifyException(e);
					}
				}
				for (IComponent component : safeComponents) {
					try {
						component.start();
					} catch (Exception e) {
						onStatus(134217728);
						notifyException(e);
					}
				}

				int count = 0;
				for (CcmService ccmsv : ccmList) {
					ccmsv.onStart(this);
					long time = ccmsv.getCcm().getLevel().getCycleTime();
					if (time > 0) {

						// Cycles are staggered by delay_time (50 ms by default) per scheduled
						// service. count only advances for services with a positive cycle, so
						// three such services start at 0, 50 and 100 ms. An OprCcm gets 5000 ms
						// more, e.g. 5100 ms as the third.
						long delay = config.getLong(DELAY_TIME, DEFAULT_DELAY) * count ++;
						if (ccmsv.getCcm() instanceof OprCcm) {
							delay += 5000;
						}

						cycleFutures.put(ccmsv, cycleExecutor.scheduleAtFixedRate(new CycleTask(ccmsv), delay, time, TimeUnit.MILLISECONDS));
					}
				}
				// The node is marked active only after everything above has succeeded.
				isActive = true;

			} catch (Throwable t) {
				// Rollback closes the receivers and send socket, but components already started
				// and cycles already scheduled are left running.
				for (UdpServer sv : servers) {
					sv.stop();
				}
				servers.clear();
				if (sendSocket != null) {
					sendSocket.close();
					sendSocket = null;
				}
				onStatus(67108864);
				NodeRuntimeException e = new NodeRuntimeException(t);
				notifyException(e);
				throw e;

			}

		}

		// Listeners are told outside the lock, so a listener can call back into the node.
		for (IUecsNodeListener listener : listeners) {
			listener.nodeStarted(this);
		}
	}


	@Override
	public void stop() {
		if (!isActive) {
			return;
		}
		// The flag is cleared first, so a second stop call returns at once.
		isActive = false;

		// Every step below is attempted even if earlier ones fail; each failure is collected and
		// reported at the end.
		List<Throwable> exceptions = new ArrayList<Throwable>();

		synchronized (this) {
			for (UdpServer sv : servers) {
				try {
					sv.stop();
				} catch (Exception e) {
					exceptions.add(e);
				}
			}
			servers.clear();

			for (CcmService ccmsv: ccmList) {
				try {
					ccmsv.onStop(this);
				} catch (Exception e) {
					exceptions.add(e);
				}
			}

			try {
				cycleExecutor.shutdown();
				// Waits up to five seconds for a running cycle to finish before the futures are
				// discarded.
				cycleExecutor.awaitTermination(5, TimeUnit.SECONDS);
				cycleExecutor = null;
				cycleFutures.clear();
			} catch (Throwable t) {
				exceptions.add(t);
			}

			try {
				if (sendSocket != null && !sendSocket.isClosed()) {
					sendSocket.close();
					sendSocket = null;
				}
			} catch (Throwable t) {
				exceptions.add(t);
			}

		}

		synchronized (this) {
			for (IComponent compo : componentMap.values()) {
				try {
					compo.stop();
				} catch (Throwable t) {
					exceptions.add(t);
				}
			}
		}

		try {
			// The event pool goes last, after receivers and components, so tasks they queued can
			// still run during the five-second wait.
			eventExecutor.shutdown();
			eventExecutor.awaitTermination(5, TimeUnit.SECONDS);
			eventExecutor = null;
		} catch (Throwable t) {
			exceptions.add(t);
		}

		if (exceptions.size() > 0) {
			for (Throwable t : exceptions) {
				// eventExecutor is null by now, unless its shutdown itself failed, so these
				// notifications run synchronously on the calling thread.
				notifyException(new NodeRuntimeException(t));
			}
		}


		for (IUecsNodeListener listener : listeners) {
			listener.nodeStopped(this);
		}
	}

	/**
	 * 例外をリスナーに別スレッドで通知します。
	 *
	 * @param e 例外
	 */
	protected void notifyException(final Exception e) {
		// One task per listener, so one slow listener does not delay the others or the thread that
		// reported the error.
		for (final IUecsNodeListener listener : listeners) {
			executeTask(new Callable<Void>() {
				@Override
				public Void call() {
					listener.handleNodeException(UecsNode.this, e);
					return null;
				}
			});
		}
	}

}

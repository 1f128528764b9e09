/*
 * Declares the contract for a UECS node: its lifecycle, its identity and network details (address,
 * MAC, interface, broadcast address), a MapParams configuration, and its registries of listeners,
 * CCM services, protocol handlers and components. Components are keyed by a Long id, and CCM
 * services can be reached by index as well as by reference. The node's status and action mode are
 * exposed as plain values that callers read and change through getters and setters.
 */
package jp.co.eldalio.uecs.core;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;

import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * UECSノードを表すインターフェイスです。各UECSノードはこのインターフェイスの実装クラスにより表現されます。 <br>
 * <br>
 * このクラスは、ライフサイクルに加え、バージョン情報やステータスなどのメタ情報、 {@link IComponent}などを保持します。 <br>
 */
public interface IUecsNode {

  /**
   * Interface fields are implicitly public static final, so these key strings are shared constants
   * that implementations and callers can use without an instance.
   */
  String KEY_VENDOR = "Vendor";

  String KEY_UECS_ID = "UecsId";

  String KEY_UECS_VERSION = "UecsVersion";

  String KEY_NODE_NAME = "NodeName";

  String KEY_NIC_NAME = "NicName";

  String KEY_NODE_BROADCAST = "BroadcastAddress";

  String KEY_NODE_TYPE = "NodeType";

  String KEY_NODE_ROOM = "Room";

  String KEY_NODE_REGION = "Region";

  String KEY_NODE_ORDER = "Order";

  String KEY_NODE_PRIORITY = "Priority";

  /**
   * The varargs parameter lets one call register several listeners; a call with no arguments
   * passes an empty array.
   */
  public void addListener(IUecsNodeListener... listener);

  List<IUecsNodeListener> getListeners();

  public void removeListener(IUecsNodeListener... listener);

  public void removeAllListeners();

  void addCcmService(CcmService... service);

  void clearCcmServices();

  void addProtocol(IUecsProtocolHandler... handler);

  void clearProtocols();

  int countCcm();

  InetAddress getBroadcastAddress();

  int getCcmIndex(CcmService service);

  CcmService getCcmService(int index);

  MapParams getConfig();

  InetAddress getIpAddress();

  byte[] getMacAddress();

  NetworkInterface getNetworkInterface();

  /**
   * UECSノード名を取得します。
   * 
   * @return ノード名
   */
  String getName();

  /**
   * UECS IDを文字列形式で取得します。
   * 
   * @return UECS ID(文字列)
   */
  String getUecsID();

  /**
   * UECSバージョンを取得します。
   * 
   * @return UECSバージョン
   */
  String getUecsVersion();

  /**
   * ベンダ名を取得します。
   * 
   * @return ベンダ名
   */
  String getVender();

  /**
   * ノードのステータスを取得します。
   * 
   * @return ステータス
   */
  int getStatus();

  ActionMode getActionMode();

  void setActionMode(ActionMode m);

  boolean isActive();

  List<CcmService> listCcmService();

  void removeCcmService(CcmService... service);

  IComponent getComponent(Long id);

  void addComponent(IComponent... components);

  void clearComponents();

  IComponent removeComponent(Long id);

  List<IComponent> listComponents();

  <U extends IComponent> List<U> listComponents(Class<U> clazz);

  void sendPacket(InetAddress to, int port, byte[] bytes);

  /**
   * ノードのステータスを変更します。
   */
  void setStatus(int status);

  void onStatus(int status);

  void offStatus(int status);

  /**
   * ノードをセットアップします。 通信機構の初期化はこの時点では実施されず、ノードの状態管理のみが実施されます。
   * 
   * ノードの設定値を変更した後にこのメソッドを呼び出すことで ノードの初期化を行えます。何度も呼び出すことが可能です。
   */
  void init();

  /**
   * 通信機構を含めてノードを起動します。
   * 
   * ノードの状態が無効な場合は例外が発生し、起動に失敗します。
   * 
   * このメソッドは、すでにノードが実行されている場合は何も行いません。
   * 
   * @throws NodeRuntimeException
   *           ノードの初期化に失敗した場合
   */
  public void start();

  /**
   * 稼動中のノードを停止します。
   * 
   * このメソッドはすでにノードが停止している場合は何も行いません。
   */
  public void stop();
}

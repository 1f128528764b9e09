/*
 * Serializable bean for a node record exchanged with the cloud API. It holds the node's type and
 * name, its local and VPN IP addresses, MAC address, owner user name, firmware version, a
 * configuration XML held as one string, its room, region and order placement, a numeric status and
 * a config-update flag. It has only getters and setters: nothing is validated or parsed, and
 * addresses stay plain strings in whatever format the caller supplies.
 */
package jp.co.eldalio.cloud;

import java.io.Serializable;

/**
 * クラウドAPIのノードです。登録前のノードIDはnullです。
 */
public class Node implements Serializable {

	/**
	 * Declared explicitly so that the serialized form's version is fixed and does not depend on a
	 * value computed from the class's shape.
	 */
	private static final long serialVersionUID = 1L;

	/** ノードID */
	private Long nodeId;
	/** ノードタイプ */
	private String nodeType;
	/** ノード名 */
	private String name;
	/** ローカルIPアドレス */
	private String localIpAddress;
	/** MACアドレス */
	private String macAddress;
	/** ユーザ名 */
	private String userName;
	/** ファームウェアバージョン */
	private String fwVersion;
	/** 設定XML */
	private String configXml;
	/** VPN IPアドレス */
	private String vpnIpAddress;
	/** ルーム */
	private Integer room;
	/** リージョン */
	private Integer region;
	/** オーダー */
	private Integer order;
	/** ステータス */
	private Integer status;
	/** 設定更新フラグ */
	private Boolean configUpdateFlag;

	/**
	 * ノードIDを取得します。
	 * @return ノードID
	 */
	public Long getNodeId() {
		return nodeId;
	}

	/**
	 * ノードIDを設定します。
	 * @param nodeId ノードID
	 */
	public void setNodeId(Long nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * ノードタイプを取得します。
	 * @return ノードタイプ
	 */
	public String getNodeType() {
		return nodeType;
	}

	/**
	 * ノードタイプを設定します。
	 * @param nodeType ノードタイプ
	 */
	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	/**
	 * ノード名を取得します。
	 * @return ノード名
	 */
	public String getName() {
		return name;
	}

	/**
	 * ノード名を設定します。
	 * @param name ノード名
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * ローカルIPアドレスを取得します。
	 * @return ローカルIPアドレス
	 */
	public String getLocalIpAddress() {
		return localIpAddress;
	}

	/**
	 * ローカルIPアドレスを設定します。
	 * @param localIpAddress ローカルIPアドレス
	 */
	public void setLocalIpAddress(String localIpAddress) {
		this.localIpAddress = localIpAddress;
	}

	/**
	 * MACアドレスを取得します。
	 * @return MACアドレス
	 */
	public String getMacAddress() {
		return macAddress;
	}

	/**
	 * MACアドレスを設定します。
	 * @param macAddress MACアドレス
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * ユーザ名を取得します。
	 * @return ユーザ名
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * ユーザ名を設定します。
	 * @param userName ユーザ名
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * ファームウェアバージョンを取得します。
	 * @return ファームウェアバージョン
	 */
	public String getFwVersion() {
		return fwVersion;
	}

	/**
	 * ファームウェアバージョンを設定します。
	 * @param fwVersion ファームウェアバージョン
	 */
	public void setFwVersion(String fwVersion) {
		this.fwVersion = fwVersion;
	}

	/**
	 * 設定XMLを取得します。
	 * @return 設定XML
	 */
	public String getConfigXml() {
		// Returned as the raw string that was stored; this class never parses or checks the XML.
		return configXml;
	}

	/**
	 * 設定XMLを設定します。
	 * @param configXml 設定XML
	 */
	public void setConfigXml(String configXml) {
		this.configXml = configXml;
	}

	/**
	 * VPN IPアドレスを取得します。
	 * @return VPN IPアドレス
	 */
	public String getVpnIpAddress() {
		return vpnIpAddress;
	}

	/**
	 * VPN IPアドレスを設定します。
	 * @param vpnIpAddress VPN IPアドレス
	 */
	public void setVpnIpAddress(String vpnIpAddress) {
		this.vpnIpAddress = vpnIpAddress;
	}

	/**
	 * ルームを取得します。
	 * @return ルーム
	 */
	public Integer getRoom() {
		return room;
	}

	/**
	 * ルームを設定します。
	 * @param room ルーム
	 */
	public void setRoom(Integer room) {
		this.room = room;
	}

	/**
	 * リージョンを取得します。
	 * @return リージョン
	 */
	public Integer getRegion() {
		return region;
	}

	/**
	 * リージョンを設定します。
	 * @param region リージョン
	 */
	public void setRegion(Integer region) {
		this.region = region;
	}

	/**
	 * オーダーを取得します。
	 * @return オーダー
	 */
	public Integer getOrder() {
		return order;
	}

	/**
	 * オーダーを設定します。
	 * @param order オーダー
	 */
	public void setOrder(Integer order) {
		this.order = order;
	}

	/**
	 * ステータスを取得します。
	 * @return ステータス
	 */
	public Integer getStatus() {
		// Integer, so an unset status is null; this class gives no meaning to any particular
		// number.
		return status;
	}

	/**
	 * ステータスを設定します。
	 * @param status ステータス
	 */
	public void setStatus(Integer status) {
		this.status = status;
	}

	/**
	 * 設定更新フラグを取得します。
	 * @return 設定更新フラグ
	 */
	public Boolean getConfigUpdateFlag() {
		// Returns Boolean rather than boolean, so it can be null; unboxing it in a condition such
		// as if (node.getConfigUpdateFlag()) throws a NullPointerException when the flag is unset.
		return configUpdateFlag;
	}

	/**
	 * 設定更新フラグを設定します。
	 * @param configUpdateFlag 設定更新フラグ
	 */
	public void setConfigUpdateFlag(Boolean configUpdateFlag) {
		this.configUpdateFlag = configUpdateFlag;
	}
}

/*
 * Serializable bean for a component record exchanged with the cloud API: id, owner user name,
 * name, type, unit, room, region, order and number of decimal places. It has only getters and
 * setters with no validation or conversion. Every field uses a boxed type, so any of them can be
 * null, and callers must check for null before unboxing.
 */
package jp.co.eldalio.cloud;

import java.io.Serializable;

/**
 * クラウドAPIのコンポーネントです。登録前のコンポーネントIDはnullです。
 */
public class Component implements Serializable {

	/**
	 * Declared explicitly so that the serialized form's version is fixed and does not depend on a
	 * value computed from the class's shape.
	 */
	private static final long serialVersionUID = 1L;

	/** コンポーネントID */
	private Long componentId;
	/** ユーザ名 */
	private String userName;
	/** コンポーネント名 */
	private String name;
	/** CCM種別 */
	private String type;
	/** 単位 */
	private String unit;
	/** ルーム */
	private Integer room;
	/** リージョン */
	private Integer region;
	/** オーダー */
	private Integer order;
	/** 小数点以下の桁数 */
	private Integer cast;

	/**
	 * コンポーネントIDを取得します。
	 * @return コンポーネントID
	 */
	public Long getComponentId() {
		return componentId;
	}

	/**
	 * コンポーネントIDを設定します。
	 * @param componentId コンポーネントID
	 */
	public void setComponentId(Long componentId) {
		this.componentId = componentId;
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
	 * コンポーネント名を取得します。
	 * @return コンポーネント名
	 */
	public String getName() {
		return name;
	}

	/**
	 * コンポーネント名を設定します。
	 * @param name コンポーネント名
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * CCM種別を取得します。
	 * @return CCM種別
	 */
	public String getType() {
		return type;
	}

	/**
	 * CCM種別を設定します。
	 * @param type CCM種別
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 単位を取得します。
	 * @return 単位
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * 単位を設定します。
	 * @param unit 単位
	 */
	public void setUnit(String unit) {
		this.unit = unit;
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
		// Integer rather than int, so an unset order is null rather than 0; code that sorts or
		// compares by order must handle null.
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
	 * 小数点以下の桁数を取得します。
	 * @return 小数点以下の桁数
	 */
	public Integer getCast() {
		return cast;
	}

	/**
	 * 小数点以下の桁数を設定します。
	 * @param cast 小数点以下の桁数
	 */
	public void setCast(Integer cast) {
		this.cast = cast;
	}
}

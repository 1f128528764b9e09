package jp.co.eldalio.cloud;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * ArsproutクラウドAPIのコンポーネントデータです。
 * 
 */
public class ComponentDatum implements Serializable {
	/**
	 * Fixed serialization version; serialized forms with other field layouts will not be
	 * compatible unless this changes with them.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * デフォルトコンストラクタ
	 */
	public ComponentDatum() {}

    /**
     * コンストラクタ
     * @param devid コンポーネントID
     * @param date 日時
     * @param value センサ値
     */
	public ComponentDatum(Long devid, Date date, Double value) {
		this.setComponentId(devid);
		this.setDateTime(date);
		this.setValue(value);
	}

    /**
     * コンストラクタ
     * @param dev センサデータのコンポーネント
     * @param date 日時
     * @param value センサ値
     */
	public ComponentDatum(Component dev, Date date, Double value) {
		// dev must not be null; only its component ID is copied, not the component itself.
		this.setComponentId(dev.getComponentId());
		this.setDateTime(date);
		this.setValue(value);
	}

	/**
	 * コンポーネントIDを取得します。
	 * @return このセンサデータのコンポーネントID
	 */
	public Long getComponentId() {
		return componentId;
	}

	/**
	 * コンポーネントIDを設定します。
	 * @param devid このセンサデータのコンポーネントID
	 */
	public void setComponentId(Long devid) {
		this.componentId = devid;
	}

	/**
	 * 日時を取得します。
	 * @return 日時
	 */
	public Date getDateTime() {
		return dateTime;
	}

	/**
	 * 日時を設定します。
	 * @param date 日時
	 */
	public void setDateTime(Date date) {
		this.dateTime = date;
	}

	/**
	 * センサ値を取得します。
	 * @return センサ値
	 */
	public Double getValue() {
		return value;
	}

	/**
	 * センサ値を設定します。
	 * @param value センサ値
	 */
	public void setValue(Double value) {
		this.value = value;
	}

	/**
	 * ステータスを取得します。
	 * @return ステータス
	 */
	public Integer getStatus() {
		return status;
	}
	
	/**
	 * ステータスを設定します。
	 * @param status ステータス
	 */
	public void setStatus(Integer status) {
		this.status = status;
	}

	
	private Long						componentId;
	
    /**
     * Spring binds and renders this field in ISO 8601 date-time form.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private Date						dateTime;		
	
	private Double						value;

	/**
	 * Neither value constructor sets this, so it stays null until setStatus is called.
	 */
	private Integer						status;
}

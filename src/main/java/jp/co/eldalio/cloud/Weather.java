/*
 * Serializable bean for one forecast time point: a timestamp plus temperature, humidity, solar
 * radiation, wind speed and direction, rainfall, pressure and cloudiness. It has only getters and
 * setters. All values are boxed, so a missing reading is null rather than 0, and no units are
 * recorded alongside the values.
 */
package jp.co.eldalio.cloud;

import java.io.Serializable;
import java.util.Date;

/**
 * クラウドAPIの天気予報1件です。
 */
public class Weather implements Serializable {

	/**
	 * Declared explicitly so that the serialized form's version is fixed and does not depend on a
	 * value computed from the class's shape.
	 */
	private static final long serialVersionUID = 1L;

	/** 日時 */
	private Date dateTime;
	/** 気温 */
	private Float temp;
	/** 湿度 */
	private Integer humidity;
	/** 日射 */
	private Float solarRad;
	/** 風速 */
	private Float windSpeed;
	/** 風向（16方位の番号） */
	private Integer windDir;
	/** 降水量 */
	private Float rain;
	/** 気圧 */
	private Float pressure;
	/** 雲量 */
	private Integer cloudiness;

	/**
	 * 日時を取得します。
	 * @return 日時
	 */
	public Date getDateTime() {
		// Returns the stored Date itself, so calling setTime on the result also changes this
		// object.
		return dateTime;
	}

	/**
	 * 日時を設定します。
	 * @param dateTime 日時
	 */
	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	/**
	 * 気温を取得します。
	 * @return 気温
	 */
	public Float getTemp() {
		return temp;
	}

	/**
	 * 気温を設定します。
	 * @param temp 気温
	 */
	public void setTemp(Float temp) {
		this.temp = temp;
	}

	/**
	 * 湿度を取得します。
	 * @return 湿度
	 */
	public Integer getHumidity() {
		return humidity;
	}

	/**
	 * 湿度を設定します。
	 * @param humidity 湿度
	 */
	public void setHumidity(Integer humidity) {
		this.humidity = humidity;
	}

	/**
	 * 日射を取得します。
	 * @return 日射
	 */
	public Float getSolarRad() {
		return solarRad;
	}

	/**
	 * 日射を設定します。
	 * @param solarRad 日射
	 */
	public void setSolarRad(Float solarRad) {
		this.solarRad = solarRad;
	}

	/**
	 * 風速を取得します。
	 * @return 風速
	 */
	public Float getWindSpeed() {
		return windSpeed;
	}

	/**
	 * 風速を設定します。
	 * @param windSpeed 風速
	 */
	public void setWindSpeed(Float windSpeed) {
		this.windSpeed = windSpeed;
	}

	/**
	 * 風向（16方位の番号）を取得します。
	 * @return 風向（16方位の番号）
	 */
	public Integer getWindDir() {
		return windDir;
	}

	/**
	 * 風向（16方位の番号）を設定します。
	 * @param windDir 風向（16方位の番号）
	 */
	public void setWindDir(Integer windDir) {
		// Stored with no range check, so any integer, including negative ones, is accepted.
		this.windDir = windDir;
	}

	/**
	 * 降水量を取得します。
	 * @return 降水量
	 */
	public Float getRain() {
		return rain;
	}

	/**
	 * 降水量を設定します。
	 * @param rain 降水量
	 */
	public void setRain(Float rain) {
		this.rain = rain;
	}

	/**
	 * 気圧を取得します。
	 * @return 気圧
	 */
	public Float getPressure() {
		return pressure;
	}

	/**
	 * 気圧を設定します。
	 * @param pressure 気圧
	 */
	public void setPressure(Float pressure) {
		this.pressure = pressure;
	}

	/**
	 * 雲量を取得します。
	 * @return 雲量
	 */
	public Integer getCloudiness() {
		return cloudiness;
	}

	/**
	 * 雲量を設定します。
	 * @param cloudiness 雲量
	 */
	public void setCloudiness(Integer cloudiness) {
		this.cloudiness = cloudiness;
	}
}

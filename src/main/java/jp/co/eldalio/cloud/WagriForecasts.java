/*
 * Keeps a forecast response as an ordered map so that any JSON fields survive without a fixed
 * schema. Jackson calls setProperty for each incoming field, and getProperties writes the entries
 * back out as top-level fields in insertion order.
 */
package jp.co.eldalio.cloud;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * クラウドAPIのWAGRI気象予報です。応答の項目をそのまま保持します。
 */
public class WagriForecasts implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 予報の項目 */
	private Map<String, Object> properties = new LinkedHashMap<>();

	/**
	 * 予報の項目を取得します。
	 * @return 予報の項目
	 */
	@JsonAnyGetter
	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * 予報の項目を設定します。
	 * @param name 項目名
	 * @param value 値
	 */
	@JsonAnySetter
	public void setProperty(String name, Object value) {
		// A repeated name overwrites the earlier value but keeps that entry's original position.
		properties.put(name, value);
	}
}

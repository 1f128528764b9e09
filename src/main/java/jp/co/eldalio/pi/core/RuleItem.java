/*
 * Holds one rule condition: the component to test, the threshold, the check type and the
 * comparison sign. It also holds per-condition state that RuleEvaluator keeps between evaluations.
 */
package jp.co.eldalio.pi.core;

import java.io.Serializable;

public class RuleItem implements Serializable {
	
	private Integer id;
	
	private Long componentId;
	
	private Number value;
	
	private String checkType;
	
	private String sign;
	
	private Number checkValue;
	
	private Number preValue;
	
	private Number tempValue;
	
	/**
	 * Clears the DIFF baseline, the ADD running total and tempValue, so the next evaluation starts
	 * fresh.
	 */
	public void reset() {
		this.preValue = null;
		this.checkValue = null;
		this.tempValue = null;
	}
	
	/**
	 * A condition is used only when the component, threshold, check type and sign are all present
	 * and the strings are non-empty. Otherwise RuleEvaluator skips it without counting it as
	 * active.
	 */
	public boolean isEnabled() {
		return this.componentId != null && this.value != null && 
				this.checkType != null && !this.checkType.isEmpty() && 
				this.sign != null && !this.sign.isEmpty(); 
	}

	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Long getComponentId() {
		return componentId;
	}

	public void setComponentId(Long componentId) {
		this.componentId = componentId;
	}

	public Number getValue() {
		return value;
	}

	public void setValue(Number value) {
		this.value = value;
	}

	public String getCheckType() {
		return checkType;
	}

	public void setCheckType(String checkType) {
		this.checkType = checkType;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public Number getCheckValue() {
		return checkValue;
	}

	public void setCheckValue(Number checkValue) {
		this.checkValue = checkValue;
	}

	public Number getTempValue() {
		return tempValue;
	}

	public void setTempValue(Number tempValue) {
		this.tempValue = tempValue;
	}

	public Number getPreValue() {
		return preValue;
	}

	public void setPreValue(Number preValue) {
		this.preValue = preValue;
	}

}

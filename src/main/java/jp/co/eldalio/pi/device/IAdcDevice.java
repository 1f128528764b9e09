/*
 * Shared ADC configuration keys and value-type names; having no methods, the interface gives
 * implementers only these constants.
 */
package jp.co.eldalio.pi.device;

public interface IAdcDevice {

	/**
	 * Default of 10 for the sense interval; nothing in this interface reads it.
	 */
	public static final int DEFAULT_SENSE_INTERVAL = 10;
	
	/** ADCチャネルの設定キー */
	public static final String KEY_ADC_CHANNEL		= "AdcChannel";
	
	/** 変換後の値タイプ。 */
	public static final String KEY_ADC_VALUE_TYPE	= "AdcValueType";
	
	/** ADCの最大電圧(Volt) */
	public static final String KEY_ADC_VOLT_MAX		= "AdcVoltMax";
	
	/** ADCの設定パラメータでセンサーのプリヒート時間(秒) を指定するキー */
	public static final String KEY_PREHEAT_TIME		= "PreheatTime";

	/** センサーのプリヒーター駆動Pin（ポート番号）の設定キー */
	public static final String KEY_PREHEAT_PIN		= "PreheatPin";
	
	/** 駆動Pinの出力反転を設定  */
	public static final String KEY_PREHEAT_INVERSE	= "PreheatInverse";
	
	/** 値タイプがアナログ値 */
	public static final String VALUE_TYPE_ANALOG	= "ANALOG";

	/** 値タイプが電圧 */
	public static final String VALUE_TYPE_VOLT		= "VOLT";
	
	/** ADCの解像度（bit数） */
	public static final String KEY_ADC_RESOLUTION	= "AdcResolution";
	
	/** ADCの型番 */
	public static final String KEY_PRODUCT_MODEL	= "ProductModel";
}

/*
 * Exposes CO2 sensor calibration; the constants name a calibrate command and its ppm parameter.
 */
package jp.co.eldalio.pi.device;

/**
 * CO2センサーの機能公開用インターフェース。
 * 
 */
public interface ICo2Device {

	public static final String PARAM_PPM = "ppm";
	public static final String CMD_CALIBRATE = "calibrate";

	/**
	 * キャリブレーションを実行します。
	 */
	void executeCalibration(int ppmVal) throws Exception;
}

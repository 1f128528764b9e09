package jp.co.eldalio.uecs.core.component.sensor;

/**
 * 温度・湿度センサーから値を計算するセンサーの実装用インターフェース。
 * （絶対湿度・飽差・露点）
 * 
 *
 */
public interface ITHConverter {

	/**
	 * 値を変換する。
	 * どの変換を行うかは実装クラスにより決まる。
	 * 
	 * @param temperature 温度。
	 * @param relativeHumidity 相対湿度。
	 */
	public void convert(double temperature, double relativeHumidity);
}

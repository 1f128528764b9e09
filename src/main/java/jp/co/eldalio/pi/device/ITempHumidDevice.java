package jp.co.eldalio.pi.device;

/**
 * 温度と湿度用インターフェース（独自処理を入れ込むときに使う）
 *
 *
 */
public interface ITempHumidDevice {
}

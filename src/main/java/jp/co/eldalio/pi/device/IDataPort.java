/*
 * Describes one named data channel of a device. Its kind is an int built by OR-ing the bit flags
 * below, and it carries a Number value with a text unit. It keeps a set of IDataPortListener
 * callbacks to be told of updates. Besides the current value, a port exposes a debounce setting
 * and a long counter that can be set or added to, with an accumulation interval in seconds.
 */
package jp.co.eldalio.pi.device;

import java.util.Collection;

public interface IDataPort {

	/**
	 * Bit flags: a port type combines one kind bit (DIGITAL through RESISTANCE) with a direction
	 * bit, INPUT or OUTPUT, plus optional INVERT, PULLUP or PULLDOWN modifiers; for example
	 * DIGITAL_INPUT_PULLUP is 0x0001 | 0x4000 | 0x1000 = 0x5001. Bits 0x0200 and 0x0400 are not
	 * assigned here.
	 */
	int DISABLED = 0x0000;
	int DIGITAL = 0x0001;
	int ANALOG = 0x0002;
	int REAL = 0x0004;
	int PWM = 0x0008;
	int DIR360 = 0x0010;
	int PULSE = 0x0020;
	int VOLTAGE = 0x0040;
	int CURRENT = 0x0080;
	int RESISTANCE = 0x0100;
	int INVERT = 0x0800;
	int PULLUP = 0x1000;
	int PULLDOWN = 0x2000;
	int INPUT = 0x4000;
	int OUTPUT = 0x8000;

	/**
	 * Lies above the 16 bits used by the flags before it, so it combines with any of them;
	 * ANALOG_DUMMY is 0x0002 | 0x10000 = 0x10002.
	 */
	int DUMMY = 0x10000;

	/** デジタル入力 */
	int DIGITAL_INPUT = DIGITAL | INPUT;

	/** デジタル入力プルアップ */
	int DIGITAL_INPUT_PULLUP = DIGITAL | INPUT | PULLUP;
	/** デジタル入力プルダウン */
	int DIGITAL_INPUT_PULLDOWN = DIGITAL | INPUT| PULLDOWN;

	/** デジタル出力 */
	int DIGITAL_OUTPUT = DIGITAL | OUTPUT;
	/** デジタル出力(反転) */
	int DIGITAL_OUTPUT_INVERT = DIGITAL_OUTPUT | INVERT;

	/** アナログ電圧入力 */
	int ANALOG_INPUT = ANALOG | INPUT;
	/** アナログ出力 */
	int ANALOG_OUTPUT = ANALOG | OUTPUT;
	/** アナログ(ダミー) */
	int ANALOG_DUMMY = ANALOG | DUMMY;

	/** 実数入力 */
	int REAL_INPUT = REAL | INPUT;
	/** 実数出力 */
	int REAL_OUTPUT = REAL | OUTPUT;
	/** 実数(ダミー) */
	int REAL_DUMMY = REAL | DUMMY;

	/** PWM出力 */
	int PWM_OUTPUT = PWM | OUTPUT;
	/** PWM出力(反転) */
	int PWM_OUTPUT_INVERT = PWM_OUTPUT | INVERT;

	/** 360度方向入力 */
	int DIR360_INPUT = DIR360 | INPUT;

	/** パルス入力 */
	int PULSE_INPUT = PULSE | INPUT;
	/** パルス入力 */
	int PULSE_INPUT_PULLUP = PULSE | INPUT | PULLUP;
	/** パルス入力 */
	int PULSE_INPUT_PULLDOWN = PULSE | INPUT | PULLDOWN;

	/** 電圧入力 */
	int VOLTAGE_INPUT = VOLTAGE | INPUT;
	/** 電圧出力 */
	int VOLTAGE_OUTPUT = VOLTAGE | OUTPUT;

	/** 電流入力 */
	int CURRENT_INPUT = CURRENT | INPUT;
	/** 電流出力 */
	int CURRENT_OUTPUT = CURRENT | OUTPUT;

	/** 抵抗入力 */
	int RESISTANCE_INPUT = RESISTANCE | INPUT;
	/** 抵抗出力 */
	int RESISTANCE_OUTPUT = RESISTANCE | OUTPUT;

	String getPortId();

	int getType();
	boolean isType(int type);

	void addListener(IDataPortListener ... listener);
	Collection<IDataPortListener> getListeners();
	void removeListener(IDataPortListener ... listener);
	void removeAllListeners();
	boolean hasListener();

	Number getValue();
	void setValue(Number value);

	String getUnit();
	void setUnit(String unit);

	int getDebounce();
	void setDebounce(int debounce);

	/**
	 * カウンター<br/>
	 * ポートにカウンターがある場合はそれを返す。
	 * これが無い場合はValueの値を返す。
	 *
	 * @return カウンター値
	 */
	long getCount();
	void setCount(long count);

	void addCount(long count);

	/**
	 * 積算する秒数
	 *
	 * @return 秒数
	 */
	int getCountInterval();
	void setCountInterval(int sec);
}

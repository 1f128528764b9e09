/*
 * Requests eight input registers (function 0x04) starting at 0x0001 and decodes six of them into a
 * sorted map keyed by register number. Each value is a big-endian 16-bit word. The temperature
 * word is then sign-extended from 12 bits, so callers must read values only after parseResponse
 * has run.
 */
package jp.co.eldalio.pi.device.sensiphia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.eldalio.pi.util.CRC16Utils;

/**
 * 基板計測データ読み込みコマンド
 */
public class ReadDataCommand extends Ros2Command {

	/** 測定結果(0:正常、0以外:エラー) */
	public static final int RESULT = 1;

	/** 比誘電率 */
	public static final int PD = 2;

	/** VWC(EC:測定結果)[%] */
	public static final int VWC_0 = 3;

	/** VWC(EC:測定結果)[%] */
	public static final int VWC_1 = 4;

	/** 温度[℃] */
	public static final int TEMP = 7;

	/** 湿度[%] */
	public static final int HUMID = 8;

	private static final int START_ADDRESS = 0x01;
	private static final int HEADER_LEN = 3; // address, code, data_len(1byte)
	private static final int DATA_LEN = 8; // number of data address
	/**
	 * Bytes 2-3 give start register 0x0001 and bytes 4-5 give a count of 8, which matches
	 * DATA_LEN.
	 */
	private byte[] command = { 0x00, 0x04, 0x00, 0x01, 0x00, 0x08, 0x00, 0x00 };

	private Map<Integer, Integer> values = new TreeMap<Integer, Integer>();

	/**
	 * constructor
	 * 
	 * @param address
	 */
	public ReadDataCommand(int address) {
		// The expected reply is 3 + 2 * 8 + 2 = 21 bytes, so read() parses once 21 bytes have
		// arrived.
		super(address, HEADER_LEN + 2 * DATA_LEN + Ros2Command.CRC_LEN);
		command[0] = (byte) address;
		int cr = CRC16Utils.getCRC(command, 0, command.length - Ros2Command.CRC_LEN);
		command[command.length - 1] = (byte) (cr >> 8);
		command[command.length - 2] = (byte) cr;
	}

	/**
	 * Registers 5 and 6 are never stored, so asking for them, or for any register before a reply,
	 * finds no entry and fails when the result is unboxed to int.
	 */
	public int getValue(int addr) {
		return values.get(addr);
	}

	/**
	 * Values come out in ascending register order: RESULT, PD, VWC_0, VWC_1, TEMP, HUMID.
	 */
	public List<Integer> getValues() {
		return new ArrayList<Integer>(values.values());
	}

	/**
	 * 送信バイト配列を取得
	 * 
	 * @return byte[]
	 */
	@Override
	public byte[] toBytes() {
		return command;
	}

	/**
	 * データ受信
	 */
	@Override
	public void parseResponse(byte[] data) {
		convertValue(RESULT, data);
		convertValue(PD, data);
		convertValue(VWC_0, data);
		convertValue(VWC_1, data);
		convertValue(TEMP, data);
		convertValue(HUMID, data);
		int temp = values.get(TEMP);
		// 12ビットの負数を符号拡張
		if ((temp & 0x800) != 0) {
			values.put(TEMP, temp | 0xfffff800);
		}
	}

	private void convertValue(int address, byte[] data) {
		// Register n sits at byte 2n+1, after the three header bytes. TEMP (7) reads bytes 15-16,
		// and HUMID (8) reads bytes 17-18, just before the CRC at 19-20.
		int index = (address * 2 - 1) + HEADER_LEN - 1;
		int num = ((((int) data[index]) & 0xff) << 8) | (int) (data[index + 1]) & 0xFF;
		values.put(address, num);
	}

}

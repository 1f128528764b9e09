/*
 * Builds a Modbus read request (function 0x03) for 12 registers starting at 14 and decodes the
 * 29-byte reply into raw 16-bit readings keyed by the public constants. The base class feeds reply
 * bytes in and calls parseResponse once the CRC passes; the end device then takes each reading
 * through getValue and scales it.
 */
package jp.co.eldalio.pi.device.murata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.eldalio.pi.util.CRC16Utils;

/**
 * データ読み出しコマンド
 */
public class ReadDataCommand extends Slt5009Command {
    /**
     * Each constant is a byte offset from START_ADDRESS; convertValue adds the 3 header bytes, so
     * TEMP (22) is read from reply bytes 11 and 12.
     */
    public static final int DDS = 14;
    public static final int ADC_EC = 16;
    public static final int ADC_PERMITTIVITY = 18;
    public static final int ADC_BATTERY = 20;
    public static final int TEMP = 22;
    public static final int EC_BULK = 24;
    public static final int VWC_ROCK_WOOL = 26;
    public static final int VWC_SOIL = 28;
    public static final int VWC_COCO_PEAT = 30;
    public static final int EC_PORE = 34;
    public static final int EC_PORE_COCO = 36;
    private static final int START_ADDRESS = 14;
    private static final int HEADER_LEN = 3;
    private static final int DATA_LEN = 12;
    private byte[] command = new byte[] { 0, 0x03, 0, (byte) START_ADDRESS, 0, DATA_LEN ,0, 0};
    /**
     * TreeMap keeps keys ascending, so getValues lists readings in constant order, DDS first.
     */
    private Map<Integer, Integer> values = new TreeMap<>();

    public ReadDataCommand(int address) {
        // Reply length: 3 header bytes + 12 registers × 2 bytes + 2 CRC bytes = 29.
        super(address, HEADER_LEN + DATA_LEN * 2 + CRC_LEN);

        command[0] = (byte) address;
        int cr = CRC16Utils.getCRC(command, 0, command.length - CRC_LEN);
        command[command.length - 1] = (byte) (cr >> 8);
        command[command.length - 2] = (byte) cr;
    }

    public int getValue(int address) {
        // Unboxes the stored Integer, so a call before parseResponse, or for a key never decoded,
        // throws NullPointerException.
        return values.get(address);
    }

    public List<Integer> getValues() {
        return new ArrayList<>(values.values());
    }

    @Override
    public byte[] toBytes() {
        return command;
    }

    @Override
    public void parseResponse(byte[] data) {
        convertValue(DDS, data);
        convertValue(ADC_EC, data);
        convertValue(ADC_PERMITTIVITY, data);
        convertValue(ADC_BATTERY, data);
        convertValue(EC_BULK, data);
        convertValue(VWC_ROCK_WOOL, data);
        convertValue(VWC_SOIL, data);
        convertValue(VWC_COCO_PEAT, data);
        convertValue(EC_PORE, data);
        convertValue(EC_PORE_COCO, data);
        convertValue(TEMP, data);
        int temp = values.get(TEMP);
        // Temperature is a 12-bit signed value: when bit 11 is set the upper bits are filled with
        // ones, e.g. raw 0x0FF0 becomes 0xFFFFFFF0, that is -16.
        if ((temp & 0x0800) != 0) {
            values.put(TEMP, temp | 0xfffff800);
        }
    }

    private void convertValue(int address, byte[] data) {
        int index = address - START_ADDRESS + 3;
        // High byte first; masking with 0xff stops negative bytes from sign-extending, giving 0 to
        // 65535.
        int num = (data[index] & 0x00ff) << 8 | (data[index + 1] & 0x00ff);
        values.put(address, num);
    }
}

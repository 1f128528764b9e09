/*
 * Describes one I/O point: its slave address, type, name and unit, plus the register, coil,
 * debounce, analog-mode and count-register numbers the providers use for reads and writes. The
 * shorter constructors chain into the ten-argument one and fill the numbers they omit with -1. The
 * full constructor adds a 100-per-unit offset to every number except the bit number. The setters
 * store their values exactly as given, with no offset added.
 */
package jp.co.eldalio.pi.device.unipi;

import com.pi4j.io.gpio.digital.PullResistance;

import java.util.EnumSet;

/**
 * Neuron のレジスタ定義クラス
 */
public class NeuronRegister {

    private String name;
    private int unitNo;
    /**
     * Already includes the unit offset, so the providers use it as the register address as is.
     */
    private int registerNo;
    private int bitNo;
    private int coilNo;
    private int debounceNo;
    private int aiModeNo;
    private int countRegisterNo;

    private NeuronRegisterType dataType;

    /**
     * The slave address. It is returned by getAddress and shown by toString.
     */
    private int address;

    /**
     * コンストラクタ
     *
     * @param address
     *            modbus address
     * @param dataType
     * @param name
     * @param unit
     *            拡張基板の番号(1 開始)
     * @param reg
     *            レジスタの開始アドレス
     * @param bit
     * @param coil
     */
    public NeuronRegister(int address, NeuronRegisterType dataType, String name,
                            int unit, int reg, int bit, int coil) {
        // For points that use a bit and a coil but no debounce register.
        this(address, dataType, name, unit, reg, bit, coil, -1);
    }

    public NeuronRegister(int address, NeuronRegisterType dataType, String name,
                            int unit, int reg, int debounce) {
        // For points that use a register and a debounce register, with no bit or coil.
        this(address, dataType, name, unit, reg, -1, -1, debounce);
    }

    public NeuronRegister(int address, NeuronRegisterType dataType, String name,
                            int unit, int reg, int bit, int coil, int debounce) {
        this(address, dataType, name, unit, reg, bit, coil, debounce, -1);
    }

    public NeuronRegister(int address, NeuronRegisterType dataType, String name,
                            int unit, int reg, int bit, int coil, int debounce, int aiReg) {
        this(address, dataType, name, unit, reg, bit, coil, debounce, aiReg, -1);
    }

    public NeuronRegister(int address, NeuronRegisterType dataType, String name,
                            int unit, int reg, int bit, int coil, int debounce, int aiReg, int cntReg) {

        this.address = address;
        this.name = name;
        this.unitNo = unit;
        this.dataType = dataType;

        // 接点とレジスタはユニットによって + 100
        int shift = (unit - 1) * 100;

        // Unit 2 with reg 16 stores 116, and unit 1 stores 16. An omitted number stays -1 only on
        // unit 1; on unit 2 it becomes 99.
        this.registerNo = shift + reg;
        this.coilNo = shift + coil;
        this.debounceNo = shift + debounce;
        this.aiModeNo = shift + aiReg;
        // The bit is a position inside the register, so the unit offset does not apply to it.
        this.bitNo = bit;
        this.countRegisterNo = shift + cntReg;
    }

    @Override
    public String toString() {
        // A point named DI1 on unit 2 with register 16 and address 1 prints as DI1[adr=1, unit=2,
        // no=116].
        return String.format("%s[adr=%d, unit=%d, no=%d]", name, address, unitNo, registerNo);
    }

    public int getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getUnitNo() {
        return unitNo;
    }

    /**
     * Changing the unit does not recompute any of the stored numbers.
     */
    public void setUnitNo(int unitNo) {
        this.unitNo = unitNo;
    }

    public int getRegisterNo() {
        return registerNo;
    }

    public void setRegisterNo(int registerNo) {
        // Stores the value exactly as given, so 5 on unit 2 stays 5, not 105.
        this.registerNo = registerNo;
    }

    public int getCountRegisterNo() {
        return countRegisterNo;
    }

    public void setCountRegisterNo(int countRegisterNo) {
        this.countRegisterNo = countRegisterNo;
    }

    public int getBitNo() {
        return bitNo;
    }

    public void setBitNo(int bitNo) {
        this.bitNo = bitNo;
    }

    public NeuronRegisterType getDataType() {
        return dataType;
    }

    public void setDataType(NeuronRegisterType dataType) {
        this.dataType = dataType;
    }

    public int getCoilNo() {
        return coilNo;
    }

    public void setCoilNo(int coilNo) {
        this.coilNo = coilNo;
    }

    public int getDebounceNo() {
        return debounceNo;
    }

    public void setDebounceNo(int debounceNo) {
        this.debounceNo = debounceNo;
    }

    public int getAiModeNo() {
        return aiModeNo;
    }

    public void setAiModeNo(int aiModeNo) {
        this.aiModeNo = aiModeNo;
    }

    public EnumSet<PullResistance> getSupportedPinPullResistance() {
        // Always returns null.
        return null;
    }
}

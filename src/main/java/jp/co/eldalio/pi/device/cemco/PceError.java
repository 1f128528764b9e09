/*
 * Turns a device error word into a list of error constants. Each constant owns one bit of the
 * word, and getErrors tests each constant's bit in declaration order, so the list keeps that order
 * and holds no duplicates.
 */
package jp.co.eldalio.pi.device.cemco;

import java.util.ArrayList;
import java.util.List;

public enum PceError {
    /** AD入力異常(土壌センサの断線の可能性) */
    AD_INPUT_OUT_OF_RANGE(0x01),
    /** EC範囲外(割れ/断線/ドレインの可能性) */
    EC_CALC_OUT_OF_RANGE(0x02),
    /** PH範囲外(割れ/断線/ドレインの可能性) */
    PH_CALC_OUT_OF_RANGE(0x04),
    /** EC/温度入力値範囲外(センサ信号線の断線の可能性) */
    EC_TEMP_INPUT_OUT_OF_RANGE(0x08),
    /** PH/温度入力値範囲外(センサ信号線の断線の可能性) */
    PH_TEMP_INPUT_OUT_OF_RANGE(0x10),
    /** EC電極露出(養液レベルの低下の可能性) */
    EC_ELECTRODE_EXPOSED(0x0100),
    /** 肥料ポンプ過剰注入(養液容器がなくなった可能性) */
    FERTILIZER_PUMP_OVER_INJECTION(0x0200),
    /** PHポンプ過剰注入(PH調整剤ポンプ/PHセンサの異常の可能性) */
    PH_PUMP_OVER_INJECTION(0x0400);

    /**
     * Single bit this error occupies. The values use bits 0 to 4 and 8 to 10, so bits 5 to 7 and
     * bits above 10 match no constant.
     */
    private int bitFlag;

    PceError(int bitFlag) {
        this.bitFlag = bitFlag;
    }

    int getBitFlag() {
        return this.bitFlag;
    }

    /**
     * Bits that no constant owns are ignored, and zero gives an empty list. Example: 0x0103 yields
     * AD_INPUT_OUT_OF_RANGE, EC_CALC_OUT_OF_RANGE and EC_ELECTRODE_EXPOSED.
     */
    public static List<PceError> getErrors(int bitFlags) {
        List<PceError> errors = new ArrayList<>();
        if ((AD_INPUT_OUT_OF_RANGE.getBitFlag() & bitFlags) != 0) {
            errors.add(AD_INPUT_OUT_OF_RANGE);
        }
        if ((EC_CALC_OUT_OF_RANGE.getBitFlag() & bitFlags) != 0) {
            errors.add(EC_CALC_OUT_OF_RANGE);
        }
        if ((PH_CALC_OUT_OF_RANGE.getBitFlag() & bitFlags) != 0) {
            errors.add(PH_CALC_OUT_OF_RANGE);
        }
        if ((EC_TEMP_INPUT_OUT_OF_RANGE.getBitFlag() & bitFlags) != 0) {
            errors.add(EC_TEMP_INPUT_OUT_OF_RANGE);
        }
        if ((PH_TEMP_INPUT_OUT_OF_RANGE.getBitFlag() & bitFlags) != 0) {
            errors.add(PH_TEMP_INPUT_OUT_OF_RANGE);
        }
        if ((EC_ELECTRODE_EXPOSED.getBitFlag() & bitFlags) != 0) {
            errors.add(EC_ELECTRODE_EXPOSED);
        }
        if ((FERTILIZER_PUMP_OVER_INJECTION.getBitFlag() & bitFlags) != 0) {
            errors.add(FERTILIZER_PUMP_OVER_INJECTION);
        }
        if ((PH_PUMP_OVER_INJECTION.getBitFlag() & bitFlags) != 0) {
            errors.add(PH_PUMP_OVER_INJECTION);
        }
        return errors;
    }
}

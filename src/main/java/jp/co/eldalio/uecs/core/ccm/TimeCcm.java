/*
 * A sensor CCM that reports the local clock time as an HHmmss number. Its type, level, address
 * fields and cast are fixed in the constructor, and the setters for type, level and cast are
 * overridden to throw, so those cannot be changed afterwards.
 */
package jp.co.eldalio.uecs.core.ccm;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmID;
import jp.co.eldalio.uecs.core.CcmLevel;

/**
 * 時刻を返すCCM Sensor型。
 * HHmmss のみサポート。
 * 
 *
 */
public class TimeCcm extends Ccm {

    /** CCM Type */
    private static final CcmID CCM_TYPE = new CcmID("Time");

    private static final String FORMAT = "HHmmss";

    /**
     * コンストラクタ。
     */
    public TimeCcm() {
        // The base setters are called through super, because the overrides below throw and would
        // otherwise fail during construction.
        super.setType(CCM_TYPE);
        super.setLevel(CcmLevel.A_1M_0);
        super.setSide('S');
        super.setRoom(0);
        super.setRegion(0);
        super.setOrder(0);
        super.setPriority(0);
        super.setCast(0);
    }

    @Override
    public void setType(CcmID type) {
        // Always throws, because the type is fixed when the object is constructed.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLevel(CcmLevel level) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCast(int cast) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Number getNumberValue() {

        // Only side 'S' builds the value from the current clock. Before 10 o'clock the leading
        // zero is lost in parseInt, so readers format it back with %06d.
        if ('S' == getSide()) {

            // A new formatter is made on each call, since SimpleDateFormat instances are not
            // thread-safe. It uses the default time zone.
            SimpleDateFormat df = new SimpleDateFormat(FORMAT);
            String val = df.format(new Date());
            // Example: the time 14:05:09 gives the integer 140509.
            return Integer.parseInt(val);

        }
        else {
            // setSide is not overridden, so after the side is changed this falls back to the value
            // stored in the base Ccm.
            return super.getNumberValue();
        }

    }

    @Override
    public String getStringValue() {

        if ('S' == getSide()) {
            return getNumberValue().toString();
        }
        else {
            return super.getStringValue();
        }

    }

}

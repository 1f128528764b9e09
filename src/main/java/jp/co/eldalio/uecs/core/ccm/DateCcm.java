/*
 * Provides a sensor-side CCM whose numeric value is today's local date, formatted as yyMMdd and
 * parsed to an integer. The constructor fixes the identity fields through the superclass setters,
 * and the overridden setters then reject changes to type, level and cast. Both value getters
 * compute the date only while the side is 'S'; otherwise they defer to the superclass.
 */
package jp.co.eldalio.uecs.core.ccm;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmID;
import jp.co.eldalio.uecs.core.CcmLevel;

/**
 * 日付を返すCCM Sensor型。
 * 現在は yyMMdd のみサポート。
 * 
 *
 */
public class DateCcm extends Ccm {

    /** CCM Type */
    private static final CcmID CCM_TYPE = new CcmID("Date");

    private static final String FORMAT = "yyMMdd";

    /**
     * コンストラクタ。
     */
    public DateCcm() {
        // Goes through super because this class's own setType, setLevel and setCast throw
        // UnsupportedOperationException.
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

        if ('S' == getSide()) {

            // SimpleDateFormat is not thread-safe, so it stays a per-call local rather than a
            // shared field.
            SimpleDateFormat df = new SimpleDateFormat(FORMAT);
            String val = df.format(new Date());
            // parseInt drops a leading zero, so a year whose two digits start with 0 yields a
            // five-digit value.
            return Integer.parseInt(val);

        }
        else {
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

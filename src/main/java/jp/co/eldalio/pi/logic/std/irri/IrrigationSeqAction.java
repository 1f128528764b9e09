/*
 * Holds one numbered step of an irrigation sequence: the actuator ids to switch, how long they run
 * and how long they overlap the next step. init fills these from config keys suffixed with the
 * sequence and step numbers. getIrrigationTime(rate) scales the run time by a percentage.
 */
package jp.co.eldalio.pi.logic.std.irri;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.uecs.core.util.MapParams;

public class IrrigationSeqAction {

    /**
     * SeqActionごとの対象アクチュエータIDのJSON配列(数値のみ)キー
     */
    public static final String KEY_SEQ_COMPO_IDS = "SeqComponentIds";
    /**
     * SeqActionごとの灌水時間[秒]キー
     */
    public static final String KEY_SEQ_IRRI_TIME = "SeqIrrigationTime";
    /**
     * SeqActionごとの重複遅延時間[秒]キー
     */
    public static final String KEY_SEQ_OVERLAP_TIME = "SeqOverlapTime";
    
    private final int actionNo;
    private int overlapTime;
    private int irrigationTime;
    private List<Long> actuatorIds;
    
    public IrrigationSeqAction(int no) {
        this.actionNo = no;
        this.actuatorIds = new ArrayList<>();
    }
    
    /**
     * Example: sequence 2, step 3 reads SeqComponentIds-2-3. It returns false when that key is
     * missing or parsing fails, which ends the step list in IrrigationSequence.init.
     */
    public boolean init(int seqNo, MapParams params) {
        String idx = "-" + seqNo + "-" + getActionNo();
        if(params.getString(KEY_SEQ_COMPO_IDS + idx) == null) {
            return false;
        }
        try {
            // Expects a JSON array of strings, each parsed by Long.parseLong, such as
            // ["101","102"]. A non-numeric string throws and returns false.
            List<String> ids = new ObjectMapper().<List<String>>readValue(
                    params.getString(KEY_SEQ_COMPO_IDS + idx, "[]"), 
                    new TypeReference<List<String>>() {});
            ids.forEach(id -> {
                this.actuatorIds.add(Long.parseLong(id));
            });
        } catch (Exception e) {
            return false;
        }
        // Times missing from the config default to 0 seconds.
        this.irrigationTime = params.getInt(KEY_SEQ_IRRI_TIME + idx, 0);
        this.overlapTime = params.getInt(KEY_SEQ_OVERLAP_TIME + idx, 0);
        return true;
    }
    
    /**
     * <pre>
     * 灌水率を考慮した灌水時間を取得します
     * </pre>
     * @param rate 灌水率[%]
     * @return 灌水時間
     */
    public int getIrrigationTime(int rate) {
        // Rounds half up for non-negative results. Example: 90 s at rate 75 gives 67.5+0.5 = 68. A
        // rate of 0 gives 0.
        return (int)(this.irrigationTime * (rate / 100.0d) + 0.5d);
    }

    /**
     * @return actionNo
     */
    public int getActionNo() {
        return this.actionNo;
    }

    /**
     * @return overlapTime
     */
    public int getOverlapTime() {
        return overlapTime;
    }

    /**
     * @param overlapTime セットする overlapTime
     */
    public void setOverlapTime(int overlapTime) {
        this.overlapTime = overlapTime;
    }

    /**
     * @return irrigationTime
     */
    public int getIrrigationTime() {
        return irrigationTime;
    }

    /**
     * @param irrigationTime セットする irrigationTime
     */
    public void setIrrigationTime(int irrigationTime) {
        this.irrigationTime = irrigationTime;
    }

    /**
     * @return actuatorIds
     */
    public List<Long> getActuatorIds() {
        return actuatorIds;
    }

    /**
     * @param actuatorIds セットする actuatorIds
     */
    public void setActuatorIds(List<Long> actuatorIds) {
        this.actuatorIds = actuatorIds;
    }

}

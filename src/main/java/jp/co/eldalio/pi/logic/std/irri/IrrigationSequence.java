/*
 * Describes one numbered irrigation sequence: its id, name, start delay, main valve ids and
 * ordered steps. init reads these from config keys suffixed with "-" plus the sequence number. It
 * then builds the IrrigationSeqAction list by trying step numbers 1, 2, 3 and so on until one
 * fails to load. The lists start empty in the constructor, so the getters never return null unless
 * a setter replaces them.
 */
package jp.co.eldalio.pi.logic.std.irri;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.uecs.core.util.MapParams;

public class IrrigationSequence {

    public static final String KEY_SEQ_ID = "SeqId";
    public static final String KEY_SEQ_NAME = "SeqName";
    /**
     * Sequenceごとの対象主弁IDのJSON配列(数値のみ)キー
     */
    public static final String KEY_SEQ_MAIN_VALVE_IDS = "SeqMainValveIds";
    /**
     * Sequenceごとの動作開始遅延時間[秒]キー
     */
    public static final String KEY_SEQ_DELAY_TIME = "SeqDelayTime";
    
    private int seqId;
    private int seqNo;
    private String name;
    private int delayTime;
    private List<Long> mainValveIds;
    private List<IrrigationSeqAction> actions;
    
    public IrrigationSequence(int no) {
        this.seqNo = no;
        this.name = "SEQ-" + no;
        this.mainValveIds = new ArrayList<>();
        this.actions = new ArrayList<>();
    }
    
    public boolean init(MapParams params) {
        String idx = "-" + getSeqNo();
        // The sequence exists only if SeqId-n is present. Otherwise init returns false and nothing
        // is read.
        if(params.getString(KEY_SEQ_ID + idx) == null) {
            return false;
        }
        this.seqId = params.getInt(KEY_SEQ_ID + idx, 0);
        // Defaults to "SEQ-n", the same form the constructor sets, because idx already starts with
        // "-".
        this.name = params.getString(KEY_SEQ_NAME + idx, "SEQ" + idx);
        this.delayTime = params.getInt(KEY_SEQ_DELAY_TIME + idx, 0);
        // Malformed main valve JSON returns false, so the caller does not get a usable sequence
        // even though the id, name and delay were already set.
        try {
            List<String> ids = new ObjectMapper().<List<String>>readValue(
                    params.getString(KEY_SEQ_MAIN_VALVE_IDS + idx, "[]"), 
                    new TypeReference<List<String>>() {});
            ids.forEach(id -> {
                this.mainValveIds.add(Long.parseLong(id));
            });
        } catch (Exception e) {
            return false;
        }
        // Steps must be numbered without gaps. Example: if steps 1, 2 and 4 are defined, only 1
        // and 2 load, because loading 3 fails and stops the loop.
        int i = 1;
        while(true) {
            IrrigationSeqAction seqAction = new IrrigationSeqAction(i);
            if(!seqAction.init(getSeqNo(), params)) {
                break;
            }
            this.actions.add(seqAction);
            i++;
        }
        return true;
    }
    
    /**
     * @return seqId
     */
    public int getSeqId() {
        return this.seqId;
    }

    /**
     * @return seqNo
     */
    public int getSeqNo() {
        return this.seqNo;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name セットする name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return delayTime
     */
    public int getDelayTime() {
        return delayTime;
    }

    /**
     * @param delayTime セットする delayTime
     */
    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    /**
     * @return mainValveIds
     */
    public List<Long> getMainValveIds() {
        return mainValveIds;
    }

    /**
     * @param mainValveIds セットする mainValveIds
     */
    public void setMainValveIds(List<Long> mainValveIds) {
        this.mainValveIds = mainValveIds;
    }

    /**
     * @return actions
     */
    public List<IrrigationSeqAction> getActions() {
        return actions;
    }

    /**
     * @param actions セットする actions
     */
    public void setActions(List<IrrigationSeqAction> actions) {
        this.actions = actions;
    }

}

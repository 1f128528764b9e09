/*
 * Keeps a running mean of another component's value: each calculate adds the current value to a
 * total and a count and returns total/count. The pair is stored as work data under the component
 * id with -DATANUM and -TOTAL suffixes, so onInit must run before onStart, onStop and reset use
 * those ids. onStart restores a saved pair only when its timestamp falls in the current time slot.
 * onStop saves the pair, and reset zeroes it and deletes both records.
 */
package jp.co.eldalio.pi.calculator;

import java.util.Date;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

public class TimeMeanCalculator extends CalculatorComponent {
    public static final String KEY_CALC_TARGET_ID = "CalcTargetId";

    /**
     * Suffixes appended to getId() to form the two work-data keys.
     */
    public static final String WORK_DATA_NUM = "-DATANUM";
    public static final String WORK_TOTAL_VALUE = "-TOTAL";

    private IComponent target;
    private String dataNumId;
    private String totalValueId;
    private int dataNum;
    private double totalValue;

    public TimeMeanCalculator(Long id) {
        super(id);
        getConfig().setString("CcmInfoName", "TimeMean");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onInit() throws Exception {
        super.onInit();
        dataNumId = getId() + WORK_DATA_NUM;
        totalValueId = getId() + WORK_TOTAL_VALUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() throws Exception {
        MapParams conf = getConfig();
        target = null;
        Long targetId = conf.getLongObj(KEY_CALC_TARGET_ID);
        if (targetId != null) {
            target = SysRuntime.getNode().getComponent(targetId);
        }
        // work_dataからの情報取得
        WorkDataEntity datanum = WorkDao.getWorkData(dataNumId);
        WorkDataEntity total = WorkDao.getWorkData(totalValueId);
        if (datanum != null && total != null) {
            // Only the count record's timestamp is checked. A saved pair outside the current slot,
            // or a missing slot, leaves the in-memory count and total unchanged.
            if (getTimeSlot() != null && getTimeSlot().isMatched(new Date(datanum.getTime().longValue()))) {
                dataNum = datanum.getValue().intValue();
                totalValue = total.getValue();
            }
        }

        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() throws Exception {
        // work_dataへの情報保存
        DatabaseManager.callInTransaction(() -> {
            // Both records are written in one transaction with the same timestamp, which onStart
            // later compares against the time slot.
            long time = System.currentTimeMillis();
            WorkDao.saveWorkData(dataNumId, time, dataNum);
            WorkDao.saveWorkData(totalValueId, time, totalValue);
            return null;
        });

        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Number calculate() throws Exception {
        if (target != null) {
            // データがある場合、カウントアップして合計値に加算
            Number val = target.getValue();
            // A null reading is skipped and not counted; e.g. readings 20, 22, null, 24 return
            // means 20, 21, 21, 22.
            if (val != null) {
                totalValue += val.doubleValue();
                dataNum++;
            }

            if (dataNum > 0) {
                return totalValue / dataNum;
            } else {
                // データが無い場合、ワークデータを保持
                if (isSaveEnabled()) {
                    DatabaseManager.callInTransaction(() -> {
                        long time = System.currentTimeMillis();
                        WorkDao.saveWorkData(dataNumId, time, dataNum);
                        WorkDao.saveWorkData(totalValueId, time, totalValue);
                        return null;
                    });
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws Exception {
        super.reset();
        // The in-memory values are cleared before the records are deleted, so a later onStop
        // writes zeros.
        dataNum = 0;
        totalValue = 0.0;
        DatabaseManager.callInTransaction(() -> {
            WorkDao.deleteWorkData(dataNumId);
            WorkDao.deleteWorkData(totalValueId);
            return null;
        });
    }
}

/*
 * Keeps a running sum of another component's value, adding its current reading on each calculate
 * call. The sum is stored in the work data area under the component ID plus "-RAW_ITG", so it
 * carries over a stop and restart. onStart restores the saved sum and resolves the target
 * component. onStop writes the sum back. reset sets the sum to 0 and deletes the stored row.
 */
package jp.co.eldalio.pi.calculator;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 積算計算コンポーネント。設定されたコンポーネントの値を積算します。
 *
 */
public class IntegrationCalculator extends CalculatorComponent {
    private static final Log LOGGER = LogFactory.getLog(IntegrationCalculator.class);

    // ワークエリアの登録用インデックス
    private static final String WORK_RAW_ITG = "-RAW_ITG";

    /** 設定：計算対象コンポーネントID */
    public static final String KEY_CALC_TARGET_ID = "CalcTargetId";

    /** 計算対象コンポーネント */
    private IComponent target;
    /** 積算値 */
    private Number rawItg;
    /** ワークエリア登録用ID */
    private String workRawItgId;

    /**
     * コンストラクタ
     *
     * @param id コンポーネントID
     */
    public IntegrationCalculator(Long id) {
        super(id);

        MapParams config = getConfig();
        config.setString("CcmInfoName", "Integration");
    }

    @Override
    protected Number getResetValue() {
        return 0;
    }

    @Override
    protected void onStart() throws Exception {
        // 各ワークIDを初期化
        workRawItgId = getId() + WORK_RAW_ITG;

        // When no row is stored, rawItg keeps its in-memory value, which is null on the first
        // start.
        WorkDataEntity workData = WorkDao.getWorkData(workRawItgId);
        if (workData != null) {
            rawItg = workData.getValue();
        }

        MapParams conf = getConfig();

        // 設定から対象IDを取得し、ノードからコンポーネントを取得
        Long targetId = conf.getLongObj(KEY_CALC_TARGET_ID);
        target = null;
        if (targetId != null) {
            target = SysRuntime.getNode().getComponent(targetId);
        }

        super.onStart();
    }

    @Override
    protected void onStop() throws Exception {
        // 積算値をデータベースに保存
        WorkDao.saveWorkData(workRawItgId, System.currentTimeMillis(), rawItg);

        super.onStop();
    }

    @Override
    protected Number calculate() throws Exception {
        if (target != null) {
            Number value = target.getValue();
            if (value != null) {
                // The first non-null reading starts the sum and later readings are added, so 2.5
                // then 3 gives 5.5; null readings leave the sum unchanged.
                rawItg = rawItg != null ?
                    rawItg.doubleValue() + value.doubleValue() :
                    value.doubleValue();

                // The sum is saved after each update only when saving is enabled, while onStop
                // saves it unconditionally.
                if (isSaveEnabled()) {
                    WorkDao.saveWorkData(workRawItgId, System.currentTimeMillis(), rawItg);
                }
            }
        }

        // When the target or its value is missing, the previous sum is returned, which is null
        // until a first value has been added.
        return rawItg;
    }

    @Override
    public void reset() throws Exception {
        super.reset();

        rawItg = getResetValue();
        // Deleting the row means a later onStart restores nothing and the sum restarts from the
        // in-memory 0.
        WorkDao.deleteWorkData(workRawItgId);
    }
}

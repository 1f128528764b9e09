/*
 * Averages the current values of several components, whose IDs come from CalcTargetId as a JSON
 * array of strings. onStart resolves the IDs once into refComponents. Each calculate call averages
 * only the components that currently have a value.
 */
package jp.co.eldalio.pi.calculator;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 多点計測平均化コンポーネント。<br>
 * 複数の指定センサーのセンサー値を取得し、センサー個数で除算した平均値を算出します。
 *
 */
public class MultipointMeanCalculator extends CalculatorComponent {

    /** 計算対象コンポーネントID */
    public static final String KEY_CALC_COMPONENT_ID = "CalcTargetId";

    /** 平均値計算対象のセンサー */
    private List<IComponent> refComponents = new ArrayList<>();

    /**
     * コンストラクタ
     *
     * @param id コンポーネントID
     */
    public MultipointMeanCalculator(Long id) {
        super(id);

        getConfig().setString("CcmInfoName", "MPMean");
    }

    @Override
    protected void onStart() throws Exception {
        MapParams conf = getConfig();

        String refIds = conf.getString(KEY_CALC_COMPONENT_ID);
        // With no IDs configured, this returns early: refComponents is left as it was and
        // super.onStart is skipped.
        if (refIds == null || refIds.isEmpty()) {
            return;
        }

            ObjectMapper mapper = new ObjectMapper();

            // The expected form is something like ["101","102"]; malformed JSON makes readValue
            // throw, which aborts onStart.
            String[] ids = mapper.readValue(refIds, String[].class);

            IUecsNode node = getNode();
            // Cleared before refilling, so a restart does not add the same components twice.
            refComponents.clear();

            for (String cid : ids) {
                // Long.parseLong throws NumberFormatException for a non-numeric ID, and IDs that
                // resolve to null are skipped.
                IComponent cmp = node.getComponent(Long.parseLong(cid));
                if (cmp != null) {
                    refComponents.add(cmp);
                }
            }

        super.onStart();
    }

    @Override
    protected Number calculate() {
        int cnt = 0;
        double total = 0;

        // Null readings are left out of both the sum and the count, so values 20, null and 24 give
        // 44 / 2 = 22.
        for (IComponent cmp : refComponents) {
            Number val = cmp.getValue();
            if (val != null){
                cnt++;
                total += val.doubleValue();
            }
        }

        if (cnt > 0) {
            return total / cnt;
        } else {
            // Returns null when the list is empty or every reading is null, which avoids dividing
            // by zero.
            return null;
        }
    }
}

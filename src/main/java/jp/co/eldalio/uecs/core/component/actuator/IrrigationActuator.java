package jp.co.eldalio.uecs.core.component.actuator;

/**
 * 灌液アクチュエータのコンポーネントです。
 *
 */
public class IrrigationActuator extends SwitchActuator {

    /**
     * コンストラクタ
     * @param id コンポーネントid
     */
    public IrrigationActuator(Long id) {
        // Adds no behaviour; on/off handling and default actions come from SwitchActuator.
        super(id);
    }
}

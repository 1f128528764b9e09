package jp.co.eldalio.uecs.core.component.actuator;

/**
 * 換気扇/循環扇アクチュエータのコンポーネントです。
 *
 */
public class VenFanActuator extends SwitchActuator {
	
	/**
	 * コンストラクタ
	 * @param id コンポーネントid
	 */
	public VenFanActuator(Long id) {
		// Adds no behaviour; everything comes from SwitchActuator.
		super(id);
	}
}

/*
 * Time-slot condition for the Th sub-logic, built from the slot id.
 */
package jp.co.eldalio.pi.logic.std.curtain;

import jp.co.eldalio.pi.logic.ComplexLogicCondition;

public class StdThCurtainCondition extends ComplexLogicCondition {

	public StdThCurtainCondition(int id) {
		super(id, true);
	}

}

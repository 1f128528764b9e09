/*
 * Time-slot condition for the Ls sub-logic, built from the slot id.
 */
package jp.co.eldalio.pi.logic.std.curtain;

import jp.co.eldalio.pi.logic.ComplexLogicCondition;

public class StdLsCurtainCondition extends ComplexLogicCondition {
	public StdLsCurtainCondition(int id) {
		super(id, true);
	}
}

/*
 * Orders IConfigurable beans ascending by the integer "SortOrder" config value.
 */
package jp.co.eldalio.pi.server.bean;

import java.util.Comparator;

public class SortOrderComparator implements Comparator<IConfigurable> {

	@Override
	public int compare(IConfigurable o1, IConfigurable o2) {
		// 0 is passed as the default when the key is absent. Each bean must have a non-null
		// config. Two explicit comparisons, not subtraction, keep extreme values from overflowing.
		// For example, orders 3 and 1 return 1, so 3 sorts after 1.
		int order1 = o1.getConfig().getInt("SortOrder", 0);
		int order2 = o2.getConfig().getInt("SortOrder", 0);
		if (order1 > order2) {
			return 1;
		}
		if (order2 > order1) {
			return -1;
		}
		return 0;
	}
}

package jp.co.eldalio.pi.server.bean;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * Exposes a bean's MapParams config so SortOrderComparator can order beans of different kinds.
 */
public interface IConfigurable {

	MapParams getConfig();

}

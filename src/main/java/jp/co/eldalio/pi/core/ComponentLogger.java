/*
 * Static helpers that read, write and clear component log rows through ComponentDao. An SQL error
 * is written to the error log instead of being thrown, and a failed read yields an empty list.
 */
package jp.co.eldalio.pi.core;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import jp.co.eldalio.pi.db.dao.ComponentDao;
import jp.co.eldalio.pi.db.entity.ComponentLogEntity;
import jp.co.eldalio.uecs.core.component.IComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * コンポーネントログユーティリティ
 * 
 */
public class ComponentLogger {
	/** ロガー */
	private static final Log LOGGER = LogFactory.getLog(ComponentLogger.class);

	/**
	 * Private, so no instance can be made.
	 */
	private ComponentLogger() {
	}

	/**
	 * コンポーネントログを取得する
	 * 
	 * @param componentId
	 *            コンポーネントID
	 * @param limit
	 *            取得件数
	 * @param asc
	 *            昇順の場合はtrue、降順の場合はfalse
	 * @return コンポーネントログのリスト、取得失敗時は空のリスト
	 */
	public static List<ComponentLogEntity> getLogs(Long componentId, int limit, boolean asc) {
		try {
			// The two middle arguments are passed as null; asc sets the result order.
			return ComponentDao.getComponentLogs(componentId, null, null, limit, asc);
		} catch (SQLException e) {
			LOGGER.error(e);
			// Collections.emptyList is immutable, so callers must not add to the result.
			return Collections.emptyList();
		}
	}

	/**
	 * コンポーネントログを記録
	 * 
	 * @param component
	 *            コンポーネント
	 */
	public static void log(IComponent component) {
		LOGGER.debug("save");
		try {
			// Stamped with the current time; only SQLException is caught, and other exceptions
			// reach the caller.
			ComponentDao.saveComponentLog(component.getId(), System.currentTimeMillis(), component);
		} catch (SQLException e) {
			LOGGER.error(e);
		}
	}

	/**
	 * ログをクリアする.
	 * 
	 * @param componentId
	 *            コンポーネントID
	 */
	public static void clearLogs(Long componentId) {
		LOGGER.debug("clear");
		try {
			ComponentDao.clearComponentLogs(componentId);
		} catch (SQLException e) {
			LOGGER.error(e);
		}
	}
}

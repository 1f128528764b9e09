package jp.co.eldalio.pi;

import jp.co.eldalio.pi.db.dao.SystemDao;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Arsproutのノードで発生した事象をシステムログへ書き込みます。
 */
public class SysLogger {

	/**
	 * Arsproutのログ収集カテゴリ区分です。
	 */
	public enum Category {

		/** システムカテゴリ **/
		RUNTIME,

		/** ノードカテゴリ **/
		NODE,

		/** コンポーネントカテゴリ **/
		COMPONENT,

		/** デバイスカテゴリ **/
		DEVICE,

		/** ロジックカテゴリ **/
		LOGIC,

		/** クラウドカテゴリ **/
		CLOUD
	};

	/** ロガー **/
	private static final Log logger = LogFactory.getLog(SysLogger.class);

	/**
	 * コンストラクタ
	 */
	private SysLogger() {}

	/**
	 * 事象情報を記録します。
	 * 
	 * @param category 記録するカテゴリ
	 * @param messageCode メッセージコード
	 * @param args 置換する項目一覧
	 */
	public static void log(Category category, MessageCode messageCode, Object... args) {
		// An empty key stands for "no key".
		log(category, "", messageCode, args);
	}

	/**
	 * 事象情報を記録します。
	 * 
	 * @param category 記録するカテゴリ
	 * @param key 記録キー
	 * @param messageCode メッセージコード
	 * @param args 置換する項目一覧
	 */
	public static void log(Category category, Long key, MessageCode messageCode, Object... args) {
		// A null Long becomes an empty key. The String overload passes a null key on unchanged.
		log(category, (key == null) ? "" : key.toString(), messageCode, args);
	}

	/**
	 * 事象情報を記録します。
	 * 
	 * @param category 記録するカテゴリ
	 * @param key 記録キー
	 * @param messageCode メッセージコード
	 * @param args 置換する項目一覧
	 */
	public static void log(Category category, String key, MessageCode messageCode, Object... args) {
		try {
			MapParams contents = new MapParams();
			contents.setString("msg_code", messageCode.getCode());
			// Null args are skipped without using up an index, so the numbering closes up. For
			// example, ("a", null, "b") is stored as arg_0=a and arg_1=b.
			int i = 0;
			for (Object arg : args) {
				if (arg != null) {
					contents.setString(("arg_" + i++), arg.toString());
				}
			}
			// The timestamp is the write time in epoch milliseconds, not the time of the event.
			SystemDao.saveSysLog(category, key, System.currentTimeMillis(), contents);
		} catch (Exception e) {
			// Every failure stops here and is only logged, including a null messageCode. Callers
			// never see an exception, and a failed entry is lost.
			logger.error(e);
		}
	}
};

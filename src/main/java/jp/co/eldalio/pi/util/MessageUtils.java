/*
 * Looks up message texts across the registered resource bundles in the current locale, and formats
 * a message from parameters that hold a code and numbered arguments. The bundle list and the
 * locale are static, so they affect every caller.
 */
package jp.co.eldalio.pi.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * メッセージユーティリティ
 */
public class MessageUtils {

	/** リソースバンドル名一覧 */
	private static final List<String> resources = new ArrayList<>();

	/** ロケール */
	private static Locale locale = Locale.getDefault();

	private MessageUtils() {}

	/**
	 * リソースバンドルを追加する。
	 */
	public static void addResource(String baseName) {
		resources.add(baseName);
	}

	/**
	 * ロケールを変更する。
	 */
	public static void changeLocale(Locale newLocale) {
		locale = newLocale;
	}

	/**
	 * メッセージを取得する。見つからない場合はキーを返す。
	 */
	public static String getMessage(String key) {
		// A bundle that cannot be found at all also throws MissingResourceException, so it is
		// skipped in the same way as a missing key.
		for (String baseName : resources) {
			try {
				return ResourceBundle.getBundle(baseName, locale).getString(key);
			} catch (MissingResourceException e) {
				// 次のリソースを探す
			}
		}
		return key;
	}

	/**
	 * msg_codeとarg_0, arg_1...からメッセージを組み立てる。
	 */
	public static String getMessage(MapParams params) {
		List<Object> args = new ArrayList<>();
		// Arguments are collected from arg_0 until the first missing index; for example, with
		// arg_0 and arg_2 present, only arg_0 is used.
		for (int i = 0; params.containsKey("arg_" + i); i++) {
			args.add(params.getString("arg_" + i));
		}
		// The text for msg_code goes through MessageFormat, so {0}, {1} and so on in that text are
		// replaced by the arguments. If the code is not found, the code itself is used as the
		// pattern.
		return new MessageFormat(getMessage(params.getString("msg_code")), locale).format(args.toArray());
	}
}

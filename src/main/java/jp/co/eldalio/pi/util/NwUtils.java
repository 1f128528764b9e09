/*
 * Classifies a Throwable as an HTTP 401 response, a socket timeout or an unknown host by walking
 * its cause chain, and turns the match into a localized message prefix. getNwErrorPrefix tests the
 * kinds in that fixed order, so a chain holding both a 401 and a timeout is reported as 401. Each
 * check hands a small filter to isTarget, which does the walk.
 */
package jp.co.eldalio.pi.util;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.client.RestClientResponseException;

public class NwUtils {

	private static final Log LOGGER = LogFactory.getLog(NwUtils.class);

	/**
	 * The " : " separator is appended only when the looked-up message is not blank; when no kind
	 * matches the result is an empty string.
	 */
	public static String getNwErrorPrefix(Throwable e) {

		try {

			String prefix;
			if (isHttp401(e)) {
				prefix = MessageUtils.getMessage(NwErrorCode.HTTP_401.getCode());
			} else if (isTimeout(e)) {
				prefix = MessageUtils.getMessage(NwErrorCode.TIMEOUT.getCode());
			} else if (isUnknownHost(e)) {
				prefix = MessageUtils.getMessage(NwErrorCode.UNKNOWN_HOST.getCode());
			} else {
				prefix = "";
			}

			if (!StringUtils.isBlank(prefix)) {
				prefix = prefix + " : ";
			}
			return prefix;

		} catch (Throwable e1) {

			// Any failure during classification or message lookup is logged and yields an empty
			// prefix, so building an error text does not throw from here.
			LOGGER.warn("Parse error.", e1);
			return "";
		}
	}

	public static boolean isHttp401(Throwable e) {
		return isTarget(e, cause -> {
			if (cause instanceof RestClientResponseException) {
				RestClientResponseException tmp = (RestClientResponseException) cause;
				if (tmp.getRawStatusCode() == 401) {
					return true;
				}
			}
			return false;
		});
	}

	public static boolean isTimeout(Throwable e) {
		return isTarget(e, cause -> cause instanceof SocketTimeoutException);
	}

	public static boolean isUnknownHost(Throwable e) {
		return isTarget(e, cause -> cause instanceof UnknownHostException);
	}

	private static boolean isTarget(Throwable e, ThrowableFilter f) {

		if (e == null) {
			return false;
		}

		//最大100回までcauseを遡って探す
		Throwable cause = e;
		// Counts steps taken: with the limit of 100, at most 101 throwables including e are
		// tested, which also bounds cause cycles the identity checks below miss.
		int i = 0;
		while (true) {

			if (f.accept(cause)) {
				return true;

			} else if(i < 100) {
				Throwable tmp = cause.getCause();
				// Stops when the chain ends, when a throwable is its own cause, or when the chain
				// points back to e.
				if (tmp != null && tmp != cause && tmp != e) {
					cause = tmp;
					i++;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	private interface ThrowableFilter {
		boolean accept(Throwable cause);
	}
}

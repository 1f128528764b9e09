/*
 * Reads JSON text into an instance of the given class with a Jackson ObjectMapper, returning the
 * supplied default when parsing or mapping fails.
 */
package jp.co.eldalio.pi.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {

	public static <E> E read(ObjectMapper mapper, String content, Class<E> clazz, E defaultValue) {
		try {
			return mapper.readValue(content, clazz);
		} catch (JsonProcessingException e) {
			return defaultValue;
		}
	}
}

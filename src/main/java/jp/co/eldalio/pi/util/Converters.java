/*
 * Helpers for Converter: an identity converter, and a list mapper that keeps element order and
 * returns null for a null list.
 */
package jp.co.eldalio.pi.util;

import java.util.ArrayList;
import java.util.List;

public class Converters {

	public static <E> Converter<E, E> doNothing() {
		return from -> from;
	}

	public static <F, T> List<T> convert(Converter<F, T> converter, List<F> from) {
		if (from == null) {
			return null;
		}
		List<T> to = new ArrayList<>();
		for (F f : from) {
			T t = converter.convert(f);
			to.add(t);
		}
		return to;
	}
}

/*
 * Single-method mapping from a value of type F to a value of type T.
 */
package jp.co.eldalio.pi.util;

public interface Converter<F, T> {
	public T convert(F from);
}

/*
 * A hardware pin described by a numeric address and a display name.
 */
package jp.co.eldalio.pi.device;

public interface Pin {
	public int getAddress();
	public String getName();
}

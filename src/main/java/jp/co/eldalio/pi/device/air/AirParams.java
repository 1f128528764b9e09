/*
 * Key-value store filled by data handlers, or loaded from an XML path.
 */
package jp.co.eldalio.pi.device.air;

import java.io.IOException;

import jp.co.eldalio.uecs.core.util.MapParams;

public class AirParams extends MapParams {
	public AirParams() {
	}

	public AirParams(String xmlPath) throws IOException {
		super(xmlPath);
	}
}

/*
 * Contract for a still-image source: it declares the MIME type of its images and hands out image
 * data as an InputStream that may throw IOException.
 */
package jp.co.eldalio.pi.device;

import java.io.IOException;
import java.io.InputStream;

/**
 * 静止画デバイスのインタフェースです。<br/>
 * 動画の場合は別途定義します。
 *
 *
 */
public interface IImageDevice {

	public final String KEY_IMAGE_WIDTH = "ImageWidth";
	public final String KEY_IMAGE_HEIGHT = "ImageHeight";

	/**
	 * @return requestしたらこのmime_typeで送り出すと宣言して
	 * requestがあった時にはこれでreturnします
	 */
	String getImageMimeType();

	InputStream getImageStream() throws IOException;

}

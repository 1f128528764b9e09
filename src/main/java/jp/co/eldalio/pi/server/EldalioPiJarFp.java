/*
 * Streams a file through SHA-256 and returns the digest as 64 uppercase hex characters, with no
 * separators.
 */
package jp.co.eldalio.pi.server;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import jp.co.eldalio.pi.util.BytesUtils;

/**
 * eldalio-pi jarのフィンガープリント(SHA-256)を計算する。
 */
public class EldalioPiJarFp {

	/**
	 * フィンガープリントを計算する。
	 * @param jarFile jarファイル
	 * @return SHA-256の16進文字列
	 */
	public String calc(File jarFile) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		try (InputStream in = Files.newInputStream(jarFile.toPath())) {
			byte[] buf = new byte[8192];
			int len;
			// Reads in 8 KB chunks until read returns -1 at end of file. Only the filled part of
			// the buffer is hashed, so a short final chunk adds no stale bytes.
			while ((len = in.read(buf)) > 0) {
				md.update(buf, 0, len);
			}
		}
		return BytesUtils.toHexString(md.digest());
	}
}

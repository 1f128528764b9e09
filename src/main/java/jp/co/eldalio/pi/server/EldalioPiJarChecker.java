/*
 * Reads the minimum framework version that a built Spring Boot jar declares, taken from the first
 * line of one fixed entry inside the archive. The File overload scans the zip entries for that
 * exact name and parses the line with Version.of. The String overload only wraps the path in a
 * File. Null comes back when the entry is absent or the archive cannot be read. main is a manual
 * check against a jar under build/libs.
 */
package jp.co.eldalio.pi.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.eldalio.pi.Version;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EldalioPiJarChecker {

	private static final Log LOGGER = LogFactory.getLog(EldalioPiJarChecker.class);

	public Version getRequiredFwVersion(String jarPath) {
		return getRequiredFwVersion(new File(jarPath));
	}
	public Version getRequiredFwVersion(File jarFile) {
		try (ZipFile zf = new ZipFile(jarFile)) {
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				// Zip entry names use forward slashes and are compared case-sensitively, so the
				// name must match exactly.
				if (!"BOOT-INF/classes/required-fw.txt".equals(entry.getName())) {
					continue;
				}
				try (BufferedReader r = new BufferedReader(new InputStreamReader(zf.getInputStream(entry)))) {
					// Only the first line is read, and anything after it is ignored.
					String line = r.readLine();
					return Version.of(line);
				}
			}
		} catch (IOException ex) {
			// Read errors are logged and fall through to the null return, the same result as a
			// missing entry.
			LOGGER.warn("Failed", ex);
		}
		return null;
	}
	
	public static void main(String[] args) throws Exception {
		// The same version string names the jar file and is compared against the version the jar
		// declares.
		final String version = "1.21.4";
		final String path = "build/libs/eldalio-pi-" + version + ".jar";
		
		EldalioPiJarChecker tool = new EldalioPiJarChecker();
		Version result = tool.getRequiredFwVersion(path);
		System.out.println("result=" + result);
		if (result != null) {
			Version v = Version.of(version);
			System.out.println("valid=" + v.ge(result));
			System.out.println("path=" + path);
		}
	}
}

/*
 * Checks EldalioPiJarChecker.getRequiredFwVersion on jars built in a temporary directory. jar()
 * writes a jar with a single entry, and the test places the classpath resource required-fw.txt at
 * BOOT-INF/classes/ to read its version back, comparing it with Version.ge. A jar with the entry
 * at its root, a file that is not a jar and a missing path each give null.
 */
package jp.co.eldalio.pi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import jp.co.eldalio.pi.Version;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The checker on jars laid out as the build lays out its Spring Boot jar (surefire runs before the
 * jar is packaged, so the test packs the resource the build puts at BOOT-INF/classes/).
 */
class EldalioPiJarCheckerTest {

	@Test
	void readsRequiredFirmwareVersionOfBootJar(@TempDir Path dir) throws Exception {
		byte[] requiredFw;
		try (InputStream in = getClass().getResourceAsStream("/required-fw.txt")) {
			requiredFw = in.readAllBytes();
		}
		EldalioPiJarChecker checker = new EldalioPiJarChecker();

		// The same bytes are used in every case, so only where the entry sits and what the file is
		// decide the result.
		Version required = checker.getRequiredFwVersion(jar(dir, "boot.jar", "BOOT-INF/classes/required-fw.txt", requiredFw));
		assertEquals("1.21.4", required.toString());
		assertTrue(Version.of("1.21.4").ge(required));
		assertFalse(Version.of("1.21.3").ge(required));

		// the entry elsewhere than the boot layout, or no jar at all: no version
		assertNull(checker.getRequiredFwVersion(jar(dir, "plain.jar", "required-fw.txt", requiredFw)));
		File notJar = dir.resolve("not.jar").toFile();
		Files.write(notJar.toPath(), requiredFw);
		assertNull(checker.getRequiredFwVersion(notJar));
		// This call passes a path string rather than a File.
		assertNull(checker.getRequiredFwVersion(dir.resolve("missing.jar").toString()));
	}

	private static File jar(Path dir, String name, String entry, byte[] content) throws Exception {
		File file = dir.resolve(name).toFile();
		// Writes one ZipEntry with the given content. try-with-resources closes the stream, which
		// completes the jar before the checker opens it.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(content);
			out.closeEntry();
		}
		return file;
	}
}

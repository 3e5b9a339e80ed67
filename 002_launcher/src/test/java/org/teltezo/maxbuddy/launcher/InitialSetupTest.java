/*
 * Runs InitialSetup.doSetup against a local site serving a one-jar library set, with
 * Launcher.EXT_DIR pointed at a fresh temp folder, and checks the download, its later reuse, and
 * the refusal of a jar whose checksum no longer matches. The last test starts a headless launcher
 * in a child JVM through this class's main, with the site address on a closed port, and expects
 * exit status 1. Each test restores link.url and joins any DownloadThread before the site stops.
 */
package org.teltezo.maxbuddy.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.makersite.MakerSite;

class InitialSetupTest {

	@TempDir
	Path tmp;
	File jar;
	MakerSite site;
	String linkUrl;

	@BeforeEach
	void startSite() throws Exception {
		File dir = Files.createDirectory(tmp.resolve("site")).toFile();
		jar = new File(dir, "max-library.jar");
		// Three known bytes let the reuse test tell the first download apart from any later one.
		Files.write(jar.toPath(), new byte[] { 1, 2, 3 });
		site = MakerSite.start(0, dir);
		linkUrl = Launcher.PARAMETERS.getProperty("link.url");
		Launcher.PARAMETERS.setProperty("link.url", "http://127.0.0.1:" + site.getPort() + "/ext-libs.xml");
		// EXT_DIR is static, so each test gets a new folder and sees no earlier downloads.
		Launcher.EXT_DIR = Files.createDirectory(tmp.resolve("ext")).toFile();
	}

	@AfterEach
	void stopSite() throws Exception {
		// Threads are found by their name prefix and joined before the site stops and JUnit
		// removes the temp folder.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("DownloadThread:")) {
				t.join(); // the background refresh of the set XML writes into the temp folder
			}
		}
		site.stop();
		Launcher.PARAMETERS.setProperty("link.url", linkUrl);
	}

	@Test
	void downloadsVerifiesAndThenReusesTheSet() throws Exception {
		File local = new File(Launcher.EXT_DIR, "max-library.jar");
		// The progress callback is ignored; doSetup returns the local jar files.
		assertEquals(List.of(local), new InitialSetup(m -> { }).doSetup());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(local.toPath()));

		// a complete set on disk is used as it is, nothing is downloaded again
		Files.write(jar.toPath(), new byte[] { 9 });
		assertEquals(List.of(local), new InitialSetup(m -> { }).doSetup());
		// The file still holds the first bytes, even though the site now serves { 9 }.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(local.toPath()));
	}

	@Test
	void jarWithWrongChecksumIsRefusedAlsoOnRetry() throws Exception {
		Files.write(jar.toPath(), new byte[] { 6, 6, 6 }); // no longer the MD5 in the list
		for (int attempt = 0; attempt < 2; attempt++) {
			// Both attempts must fail with the same message.
			RuntimeException ex = assertThrows(RuntimeException.class, () -> new InitialSetup(m -> { }).doSetup());
			assertEquals("Failed to download required libraries", ex.getMessage());
		}
		// No partial jar is left behind in EXT_DIR.
		assertFalse(new File(Launcher.EXT_DIR, "max-library.jar").exists());
	}

	/** A headless first start as the user makes it, the maker site's address at a port where nothing listens. */
	public static void main(String[] args) throws Exception {
		// args[0] is the port the test found free and then released.
		Launcher.PARAMETERS.setProperty("link.url", "http://127.0.0.1:" + args[0] + "/ext-libs.xml");
		Launcher.main(new String[] { "-headless", "-portable" });
	}

	@Test
	void headlessStartThatCannotDownloadEnds() throws Exception {
		int port;
		// Bound and closed at once, so nothing listens on that port when the child starts.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Uses this JVM's java binary and class path, runs in the temp folder, and shows the
		// child's output alongside the test's own.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), InitialSetupTest.class.getName(), String.valueOf(port))
				.directory(tmp.toFile()).inheritIO().start();
		try {
			assertTrue(p.waitFor(60, TimeUnit.SECONDS)); // three tries, 5 s apart
			// Status 1 marks a start that ended without its libraries; waitFor returning true
			// above means it ended in time.
			assertEquals(1, p.exitValue());
		} finally {
			// Kills the child if it is still running after a failed wait.
			p.destroyForcibly();
		}
	}
}

/*
 * Runs cube discovery across two network namespaces joined by a veth pair. The CubeServer listens
 * in one namespace. In the other, a child JVM running this class's main calls CubeSearch.listCubes
 * and prints one CUBE line per cube found. The test is skipped unless it runs as root with the ip
 * tool available. It creates and deletes the namespaces itself and expects exactly one line,
 * holding the serial from the house file, the cube's address, its port and its firmware.
 */
package org.teltezo.maxbuddy.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Discovery as the program runs it: the cube stand-in in one network namespace, CubeSearch in a child JVM
 * in another, the two joined by a veth pair. The namespaces are made here, so no datagram leaves them;
 * this JVM itself never searches.
 */
class CubeSearchTest {

	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	private static final String CP = System.getProperty("java.class.path");

	@Test
	void findsTheOnlyCubeWithSerialAndAddress(@TempDir Path dir) throws Exception {
		assumeTrue("root".equals(System.getProperty("user.name")) && run("ip", "-V") == 0,
				"needs root and ip to make network namespaces");
		// The pid suffix makes the namespace and interface names unique to this run; the modulo
		// keeps them short, for example vmbA12345.
		String id = String.valueOf(ProcessHandle.current().pid() % 100000), a = "mbA" + id, b = "mbB" + id;
		Path house = dir.resolve("house.txt");
		Files.writeString(house, "cube.serial = NSCUBE0001\ncube.firmware = 0113\nroom.1 = Flur\n");
		Process cube = null, search = null;
		try {
			// The exit codes of all setup commands are summed and must add up to 0.
			assertEquals(0, run("ip", "netns", "add", a) + run("ip", "netns", "add", b)
					+ run("ip", "link", "add", "v" + a, "type", "veth", "peer", "name", "v" + b)
					+ run("ip", "link", "set", "v" + a, "netns", a) + run("ip", "link", "set", "v" + b, "netns", b)
					+ run("ip", "-n", a, "addr", "add", "10.213.7.1/24", "dev", "v" + a)
					+ run("ip", "-n", b, "addr", "add", "10.213.7.2/24", "dev", "v" + b)
					+ run("ip", "-n", a, "link", "set", "lo", "up") + run("ip", "-n", b, "link", "set", "lo", "up")
					+ run("ip", "-n", a, "link", "set", "v" + a, "up") + run("ip", "-n", b, "link", "set", "v" + b, "up"));

			cube = new ProcessBuilder("ip", "netns", "exec", a, JAVA, "-cp", CP, "stubs.cube.CubeServer", house.toString(),
					"0.0.0.0").redirectErrorStream(true).start();
			BufferedReader cubeOut = new BufferedReader(new InputStreamReader(cube.getInputStream()));
			// Reads the cube's output until a line containing "listening", so the search starts
			// only once the server is up. The loop also stops at end of stream.
			for (String line = cubeOut.readLine(); line != null && !line.contains("listening"); line = cubeOut.readLine()) {
			}

			File out = dir.resolve("found.txt").toFile();
			search = new ProcessBuilder("ip", "netns", "exec", b, JAVA, "-cp", CP, CubeSearchTest.class.getName())
					.redirectErrorStream(true).redirectOutput(out).start();
			// The search gets 60 seconds to finish. Its output goes to found.txt, where the test
			// keeps only the CUBE lines.
			assertTrue(search.waitFor(60, TimeUnit.SECONDS), "search ends");
			List<String> found = Files.readAllLines(out.toPath()).stream().filter(l -> l.startsWith("CUBE "))
					.collect(Collectors.toList());
			assertEquals(List.of("CUBE NSCUBE0001 10.213.7.1 62910 275"), found);
		} finally {
			// Both children are killed and both namespaces deleted even when an assertion fails.
			// Null entries are skipped for processes that never started.
			for (Process p : new Process[] { cube, search }) {
				if (p != null) {
					p.destroyForcibly().waitFor();
				}
			}
			run("ip", "netns", "del", a);
			run("ip", "netns", "del", b);
		}
	}

	/**
	 * Runs a command with its output discarded and returns the exit code, or -1 if it cannot be
	 * started or waiting fails.
	 */
	private static int run(String... cmd) {
		try {
			return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
					.waitFor();
		} catch (Exception ex) {
			return -1;
		}
	}

	/** The child JVM in the client namespace: searches as the program does and prints each cube. */
	public static void main(String[] args) throws Exception {
		for (CubeInfo c : CubeSearch.listCubes(2500)) {
			System.out.println("CUBE " + c.getSerial() + " " + c.getHost() + " " + c.getPort() + " " + c.getFirmware());
		}
		// System.exit ends the child even if the search left threads running, so the parent's
		// waitFor returns.
		System.exit(0);
	}
}

/*
 * Stand-in for the program maker's web site, serving one folder on 127.0.0.1 (JDK HTTP server):
 *   /ext-libs.xml   the library set list the launcher's InitialSetup reads: one <set> naming the
 *                   checksum list and, as <ext>, every *.jar of the folder
 *   /checksums.md5  "<md5>  <name>" of each of those jars, computed from the files when the site starts
 *   /version.txt    the folder's version.txt ("<major>.<minor>", trimmed) for the app's UpdateCheck
 *   /<name>         any other file of the folder (the jars)
 * Query strings are ignored. A jar changed after the start no longer matches its listed MD5.
 */
package stubs.makersite;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MakerSite {

	private final HttpServer server;
	private final File dir;
	private final String[] jars;
	private final String checksums;

	private MakerSite(int port, File dir) throws Exception {
		this.dir = dir;
		jars = dir.list((d, name) -> name.endsWith(".jar"));
		Arrays.sort(jars);
		StringBuilder sb = new StringBuilder();
		for (String jar : jars) {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(dir, jar).toPath()));
			sb.append(HexFormat.of().formatHex(md5)).append("  ").append(jar).append('\n');
		}
		checksums = sb.toString();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the site on 127.0.0.1:port (0 = a free port) serving dir. */
	public static MakerSite start(int port, File dir) throws Exception {
		return new MakerSite(port, dir);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(1);
		String base = "http://127.0.0.1:" + getPort() + "/";
		byte[] body = null;
		if (name.equals("ext-libs.xml")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sets>\n");
			xml.append(" <set checksums=\"").append(base).append("checksums.md5\">\n");
			for (String jar : jars) {
				xml.append("  <ext>").append(base).append(jar).append("</ext>\n");
			}
			body = xml.append(" </set>\n</sets>\n").toString().getBytes(StandardCharsets.UTF_8);
		} else if (name.equals("checksums.md5")) {
			body = checksums.getBytes(StandardCharsets.UTF_8);
		} else if (name.equals("version.txt") && new File(dir, name).isFile()) {
			body = Files.readString(new File(dir, name).toPath()).trim().getBytes(StandardCharsets.UTF_8);
		} else if (!name.isEmpty() && !name.contains("/") && new File(dir, name).isFile()) {
			body = Files.readAllBytes(new File(dir, name).toPath());
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + (body == null ? 404 : 200));
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	/** Args: [port (8765)] [folder (target/site)]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File dir = new File(args.length > 1 ? args[1] : "target/site");
		MakerSite site = start(port, dir);
		System.out.println("Maker site on 127.0.0.1:" + site.getPort() + " serving " + dir.getAbsolutePath());
		System.out.print(site.checksums);
	}
}

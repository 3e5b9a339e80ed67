// Stand-in for the router's UPnP WLAN control service (Fritz!Box, port 49000) as the presence sensor calls it:
// POST /upnp/control/wlanconfig1 with the SOAP actions GetTotalAssociations and GetGenericAssociatedDeviceInfo,
// behind HTTP digest authentication (RFC 2617, empty user name); a body that is no SOAP 1.1 envelope gets a VersionMismatch
// fault. The devices come from a data file, read on every request.
package stubs.fritzbox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FritzBox {

	private static final String REALM = "wlanconfig", ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	private final HttpServer server;
	private final Path devices;
	private final String password;
	private final String nonce = HexFormat.of().formatHex(new SecureRandom().generateSeed(16));

	/** Starts on 127.0.0.1:port (0 = a free port). */
	public static FritzBox start(int port, Path devices, String password) throws IOException {
		return new FritzBox(port, devices, password);
	}

	private FritzBox(int port, Path devices, String password) throws IOException {
		this.devices = devices;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/upnp/control/wlanconfig1", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, 405, "");
				return;
			}
			if (!authorized(ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestURI().toString())) {
				ex.getResponseHeaders().add("WWW-Authenticate",
						"Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5");
				send(ex, 401, "");
				return;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			if (!ENVELOPE.equals(request.getDocumentElement().getNamespaceURI())) { // not a SOAP 1.1 envelope
				send(ex, 500, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"" + ENVELOPE + "\"><s:Body><s:Fault>"
						+ "<faultcode>s:VersionMismatch</faultcode><faultstring>VersionMismatch</faultstring></s:Fault></s:Body></s:Envelope>");
				return;
			}
			String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
			action = action.substring(action.indexOf('#') + 1);
			List<String[]> list = readDevices();
			String content;
			if (action.equals("GetTotalAssociations")) {
				content = "<NewTotalAssociations>" + list.size() + "</NewTotalAssociations>";
			} else if (action.equals("GetGenericAssociatedDeviceInfo")) {
				String index = request.getElementsByTagName("NewAssociatedDeviceIndex").item(0).getTextContent().trim();
				// An index past the list throws here, and the catch turns that into a plain-text
				// 500, where the router answers with a SOAP fault.
				String[] d = list.get(Integer.parseInt(index));
				// Answers with the signal strength and speed only; the router's reply to this
				// action also carries the device's MAC and IP address and further fields.
				content = "<NewX_AVM-DE_SignalStrength>" + d[1] + "</NewX_AVM-DE_SignalStrength>"
						+ "<NewX_AVM-DE_Speed>" + d[2] + "</NewX_AVM-DE_Speed>";
			} else {
				// An unknown action gets a plain-text 500 here, where a UPnP device answers with a
				// SOAP fault (error 401, Invalid Action).
				send(ex, 500, "unknown action " + action);
				return;
			}
			send(ex, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"" + ENVELOPE + "\""
					+ " xmlns:u=\"urn:dslforum-org:service:WLANConfiguration:1\"><s:Body><u:" + action + "Response>"
					+ content + "</u:" + action + "Response></s:Body></s:Envelope>");
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/** RFC 2617 digest check: user "", MD5, with or without qop=auth. */
	private boolean authorized(String header, String uri) throws Exception {
		if (header == null || !header.startsWith("Digest "))
			return false;
		Map<String, String> p = new HashMap<>();
		Matcher m = PARAM.matcher(header.substring(7));
		while (m.find())
			p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		if (!"".equals(p.get("username")) || !nonce.equals(p.get("nonce")) || !uri.equals(p.get("uri")))
			return false;
		String ha1 = md5(":" + REALM + ":" + password);
		String ha2 = md5("POST:" + uri);
		String expected = p.get("qop") == null ? md5(ha1 + ":" + nonce + ":" + ha2)
				: md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
		return expected.equals(p.get("response"));
	}

	private static String md5(String s) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	/** Lines "name signal speed"; blank lines and lines starting with # are skipped. */
	private List<String[]> readDevices() throws IOException {
		List<String[]> list = new ArrayList<>();
		for (String line : Files.readAllLines(devices, StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.trim().startsWith("#"))
				list.add(line.trim().split("\\s+"));
		return list;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** Usage: FritzBox &lt;devices-file&gt; &lt;password&gt; [port, default 49000] */
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: FritzBox <devices-file> <password> [port]");
			System.exit(2);
		}
		FritzBox box = start(args.length > 2 ? Integer.parseInt(args[2]) : 49000, Paths.get(args[0]), args[1]);
		System.out.println("Fritz!Box stand-in on 127.0.0.1:" + box.port());
	}
}

// Stands in for the MAX! Cube device: serves its text-line LAN protocol over TCP and answers discovery
// datagrams on UDP 23272, all from the state of a house file (see House and house.txt).
package stubs.cube;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in cube. Usage: {@code java -cp max-cube-1.0.jar stubs.cube.CubeServer <house file> [bind [port]]}
 * (defaults 127.0.0.1 and 62910). Discovery runs only when bound to a non-loopback address (e.g. 0.0.0.0):
 * it listens on 0.0.0.0:23272, so do that only inside a private network namespace.
 */
public class CubeServer {

	public static final int DEFAULT_PORT = 62910, DISCOVERY_PORT = 23272;

	private final House house;
	private final ServerSocket server;
	private final DatagramSocket discovery;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final AtomicInteger connections = new AtomicInteger();

	private CubeServer(House house, String bind, int port) throws IOException {
		this.house = house;
		InetAddress address = InetAddress.getByName(bind);
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, port));
		if (address.isLoopbackAddress()) {
			discovery = null;
		} else {
			try {
				discovery = new MulticastSocket(DISCOVERY_PORT);
				joinHelloGroup();
			} catch (IOException ex) {
				server.close();
				throw ex;
			}
			thread("cube-discovery", this::discover);
		}
		thread("cube-accept", this::accept);
	}

	/**
	 * Searchers send their hello by broadcast and to the group 224.0.0.1; the JDK's sockets only get
	 * datagrams of groups they joined, so the group is joined on every interface that can.
	 */
	private void joinHelloGroup() throws IOException {
		InetSocketAddress group = new InetSocketAddress(InetAddress.getByName("224.0.0.1"), 0);
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isUp() && !ni.isLoopback() && ni.supportsMulticast()) {
				try {
					((MulticastSocket) discovery).joinGroup(group, ni);
				} catch (IOException ex) {
					/* the other interfaces still answer */
				}
			}
		}
	}

	public static CubeServer start(File houseFile, String bind, int port) throws IOException {
		return new CubeServer(House.load(houseFile), bind, port);
	}

	public int port() {
		return server.getLocalPort();
	}

	/** The live state: what the commands changed. */
	public House house() {
		return house;
	}

	public void stop() {
		close(server);
		if (discovery != null) {
			discovery.close();
		}
		for (Socket s : clients) {
			close(s);
		}
	}

	private static void thread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void close(AutoCloseable c) {
		try {
			c.close();
		} catch (Exception ex) {
			/* closing anyway */
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				clients.add(s);
				thread("cube-client", () -> serve(s));
			} catch (IOException ex) {
				/* closed by stop() */
			}
		}
	}

	private void serve(Socket s) {
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
			send(out, house.hello(connections.incrementAndGet()));
			send(out, house.metadata());
			for (String c : house.configurations()) {
				send(out, c);
			}
			send(out, house.deviceList());
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("q:")) {
					break;
				} else if (line.startsWith("l:")) {
					send(out, house.deviceList());
				} else if (line.startsWith("s:")) {
					send(out, radiogram(line.substring(2)));
				}
			}
		} catch (IOException ex) {
			/* client gone */
		} finally {
			clients.remove(s);
		}
	}

	private String radiogram(String base64) {
		boolean ok;
		try {
			ok = house.apply(Base64.getDecoder().decode(base64.trim()));
		} catch (RuntimeException ex) {
			ok = false;
		}
		synchronized (house) {
			if (ok) {
				house.dutyCycle = Math.min(100, house.dutyCycle + 1);
			}
			return String.format("S:%02x,%d,%02x", house.dutyCycle, ok ? 0 : 1, house.freeSlots);
		}
	}

	private static void send(Writer out, String line) throws IOException {
		out.write(line + "\r\n");
		out.flush();
	}

	/**
	 * Answers every hello ("eQ3Max*", 0, ten '*' or this serial, 'I'), also the searcher's repeats. The reply
	 * goes to the sender only.
	 */
	private void discover() {
		byte[] buf = new byte[64];
		while (!discovery.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				discovery.receive(p);
				String hello = new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1);
				String wanted = hello.length() >= 19 ? hello.substring(8, 18) : "";
				if (!hello.startsWith("eQ3Max*") || hello.charAt(18) != 'I'
						|| !(wanted.equals("**********") || wanted.equals(house.serial))) {
					continue;
				}
				byte[] reply = new byte[26];
				System.arraycopy("eQ3MaxAp".getBytes(StandardCharsets.US_ASCII), 0, reply, 0, 8);
				synchronized (house) {
					System.arraycopy(House.serial10(house.serial), 0, reply, 8, 10);
					reply[21] = (byte) (house.rf >> 16);
					reply[22] = (byte) (house.rf >> 8);
					reply[23] = (byte) house.rf;
					reply[24] = (byte) (house.firmware >> 8);
					reply[25] = (byte) house.firmware;
				}
				discovery.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (IOException ex) {
				/* closed by stop(), or one bad datagram */
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: CubeServer <house file> [bind address [port]]");
			System.exit(2);
		}
		String bind = args.length > 1 ? args[1] : "127.0.0.1";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_PORT;
		CubeServer cube = start(new File(args[0]), bind, port);
		System.out.println("MAX! Cube stand-in " + cube.house.serial + " listening on " + bind + ":" + cube.port()
				+ (cube.discovery != null ? ", discovery on UDP " + DISCOVERY_PORT : ""));
		Thread.currentThread().join();
	}
}

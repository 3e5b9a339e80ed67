// Stand-in for the ETH-RLY2 relay board's web interface (two relays, basic auth):
// GET /status.xml reports led0/led1 (0/1 per relay) and volts, GET /leds.cgi?led=N toggles relay N+1.
package stubs.ethrly;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EthRlyBoard implements AutoCloseable
{
	private final HttpServer server;
	private final boolean[] relays = new boolean[2];
	private final int volts;

	/** Starts on 127.0.0.1:port (0 = a free port), accepting only user/password. */
	public EthRlyBoard(int port, final String user, final String password, int volts) throws IOException
	{
		this.volts = volts;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		BasicAuthenticator auth = new BasicAuthenticator("ETH-RLY2")
		{
			@Override
			public boolean checkCredentials(String u, String p)
			{
				return user.equals(u) && password.equals(p);
			}
		};
		server.createContext("/status.xml", this::status).setAuthenticator(auth);
		server.createContext("/leds.cgi", this::toggle).setAuthenticator(auth);
		server.start();
	}

	private void status(HttpExchange ex) throws IOException
	{
		answer(ex, 200, statusXml());
	}

	private void toggle(HttpExchange ex) throws IOException
	{
		String q = ex.getRequestURI().getQuery();
		int led = -1;
		if (q != null && q.startsWith("led="))
		{
			try { led = Integer.parseInt(q.substring(4)); } catch (NumberFormatException e) { led = -1; }
		}
		if (led < 0 || led >= relays.length)
		{
			answer(ex, 400, "bad led\n");
			return;
		}
		synchronized (this) { relays[led] = !relays[led]; }
		answer(ex, 200, statusXml());
	}

	private synchronized String statusXml()
	{
		return "<?xml version=\"1.0\"?>\n<response>\n<led0>" + (relays[0] ? 1 : 0) + "</led0>\n<led1>" + (relays[1] ? 1 : 0)
				+ "</led1>\n<volts>" + volts + "</volts>\n</response>\n";
	}

	private static void answer(HttpExchange ex, int status, String text) throws IOException
	{
		byte[] b = text.getBytes(StandardCharsets.US_ASCII);
		ex.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml" : "text/plain");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** State of relay 1 or 2. */
	public synchronized boolean isOn(int relay)
	{
		return relays[relay - 1];
	}

	/** Sets relay 1 or 2, as if switched by hand on the board. */
	public synchronized void set(int relay, boolean on)
	{
		relays[relay - 1] = on;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	@Override
	public void close()
	{
		server.stop(0);
	}

	/** Usage: EthRlyBoard [port (8085)] [user (admin)] [password (password)] [volts (12)] */
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
		String user = args.length > 1 ? args[1] : "admin";
		String password = args.length > 2 ? args[2] : "password";
		int volts = args.length > 3 ? Integer.parseInt(args[3]) : 12;
		EthRlyBoard b = new EthRlyBoard(port, user, password, volts);
		System.out.println("ETH-RLY2 board on 127.0.0.1:" + b.getPort() + " (user " + user + ")");
	}
}

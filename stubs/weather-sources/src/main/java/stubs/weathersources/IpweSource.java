/*
 * Stand-in for the ELV IPWE1 weather receiver's web page /ipwe.cgi: serves the page held in its data file,
 * read fresh on each request, behind HTTP basic auth when started with a user and password.
 */
package stubs.weathersources;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

public class IpweSource {

	/** user and password null: no login asked. */
	public static HttpServer start(int port, File page, String user, String password) throws IOException {
		HttpServer server = Pages.create(port);
		HttpContext context = server.createContext("/ipwe.cgi",
				exchange -> Pages.send(exchange, page, "text/html", StandardCharsets.ISO_8859_1));
		if (user != null) {
			context.setAuthenticator(new BasicAuthenticator("IPWE1") {
				@Override
				public boolean checkCredentials(String u, String p) {
					return user.equals(u) && password.equals(p);
				}
			});
		}
		server.start();
		return server;
	}

	/** Arguments: [port (8081)] [page file (data/ipwe.html)] [user password] */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(Pages.arg(args, 0, "8081")), new File(Pages.arg(args, 1, "data/ipwe.html")),
				Pages.arg(args, 2, null), Pages.arg(args, 3, ""));
	}
}

/*
 * Stand-in for the W&T WebThermograph: serves /Single, the one semicolon-separated line held in its data
 * file (read fresh on each request), in ISO-8859-1 as the device sends it.
 */
package stubs.weathersources;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class WutSource {

	public static HttpServer start(int port, File line) throws IOException {
		HttpServer server = Pages.create(port);
		server.createContext("/Single", exchange -> Pages.send(exchange, line, "text/plain", StandardCharsets.ISO_8859_1));
		server.start();
		return server;
	}

	/** Arguments: [port (8082)] [line file (data/wut.txt)] */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(Pages.arg(args, 0, "8082")), new File(Pages.arg(args, 1, "data/wut.txt")));
	}
}

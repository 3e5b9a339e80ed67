/*
 * Shared part of the HTTP stand-ins for the outside temperature sources (IPWE1 page, WebThermograph,
 * weather RSS feed): starts a JDK HttpServer on 127.0.0.1 and sends a data file, read fresh on each request.
 */
package stubs.weathersources;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class Pages {

	private Pages() {
	}

	/** Port 0 takes a free port; the caller adds its contexts, then calls start(). */
	static HttpServer create(int port) throws IOException {
		return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
	}

	/** Sends the file's text (kept as UTF-8 in data/) in the charset the device speaks; 404 if it is missing. */
	static void send(HttpExchange exchange, File file, String contentType, Charset charset) throws IOException {
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readString(file.toPath(), StandardCharsets.UTF_8).getBytes(charset);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=" + charset.name());
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String arg(String[] args, int i, String def) {
		return args.length > i ? args[i] : def;
	}
}

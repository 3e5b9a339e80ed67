/*
 * Stand-in for the weather RSS feed (forecastrss?w=<city id>&u=c): serves the feed file yahoo-<city id>.xml
 * of its data folder, read fresh on each request; 404 for a city it has no file for.
 */
package stubs.weathersources;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class YahooSource {

	private static final Pattern CITY = Pattern.compile("(?:^|&)w=(\\d+)(?:&|$)");

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = Pages.create(port);
		server.createContext("/forecastrss", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			Matcher m = CITY.matcher(query == null ? "" : query);
			File feed = new File(folder, "yahoo-" + (m.find() ? m.group(1) : "") + ".xml");
			Pages.send(exchange, feed, "text/xml", StandardCharsets.UTF_8);
		});
		server.start();
		return server;
	}

	/** Arguments: [port (8083)] [data folder (data)] */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(Pages.arg(args, 0, "8083")), new File(Pages.arg(args, 1, "data")));
	}
}

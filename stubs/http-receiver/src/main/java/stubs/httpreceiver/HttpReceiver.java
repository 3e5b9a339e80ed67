// Stand-in for a user's web server that receives the app's HTTP export (a form POST):
// it answers every POST with 200 and appends the form body, one line per request, to a file.
package stubs.httpreceiver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class HttpReceiver implements AutoCloseable
{
	private final HttpServer server;

	/** Starts on 127.0.0.1:port (0 = a free port), recording each form as one line in file. */
	public HttpReceiver(int port, Path file) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			byte[] answer;
			int status;
			if ("POST".equals(ex.getRequestMethod()))
			{
				try (InputStream in = ex.getRequestBody())
				{
					// the url-encoded form body is one line already; kept as received
					String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).trim();
					synchronized (this)
					{
						Files.write(file, (body + "\n").getBytes(StandardCharsets.ISO_8859_1),
								StandardOpenOption.CREATE, StandardOpenOption.APPEND);
					}
				}
				status = 200;
				answer = "OK\n".getBytes(StandardCharsets.US_ASCII);
			}
			else
			{
				status = 405;
				answer = "POST only\n".getBytes(StandardCharsets.US_ASCII);
			}
			ex.sendResponseHeaders(status, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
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

	/** Usage: HttpReceiver [port (8084)] [file (http-export.log)] */
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8084;
		Path file = Paths.get(args.length > 1 ? args[1] : "http-export.log");
		HttpReceiver r = new HttpReceiver(port, file);
		System.out.println("HTTP export receiver on 127.0.0.1:" + r.getPort() + ", recording to " + file.toAbsolutePath());
	}
}

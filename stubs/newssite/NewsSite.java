/*
 * Stand-in for the news site behind ScreenBlogList.RSS_LINK (the real site can't be had here): a
 * small HTTP server on a local port that serves the files of a folder, the feed as text/xml.
 * The app reaches it as its HTTP proxy (http.proxyHost, http.proxyPort), so the site's address
 * in the code stays: a request for http://www.news-site.example/feed/ gets FOLDER/feed/index.xml,
 * one for /img/1.png gets FOLDER/img/1.png, and a missing file gets 404.
 *
 * Run alone: java -cp target/classes newssite.NewsSite FOLDER PORT
 */
package newssite;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public class NewsSite {

	private final HttpServer server;

	public NewsSite(final File folder, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isDirectory()) {
				file = new File(file, "index.xml");
			}
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			String type = file.getName().endsWith(".xml") ? "text/xml"
					: URLConnection.guessContentTypeFromName(file.getName());
			exchange.getResponseHeaders().set("Content-Type",
					type != null ? type : "application/octet-stream");
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		NewsSite site = new NewsSite(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on 127.0.0.1:" + site.getPort());
	}
}

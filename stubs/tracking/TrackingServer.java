/*
 * Stand-in for the courier's tracking page, which can't be reached from here. It answers the
 * request that Ric sends, a POST to /SITO_SDA-WEB/dispatcherHol with the shipment code in
 * id_ldv, with a page built from the data file beside it (spedizioni.txt: one line per tracking
 * event, "code;date;place;status", read anew on every request).
 *
 * Start by hand: java stubs/tracking/TrackingServer.java PORT [DATA FILE]
 * then point the app's JVM at it as a device's HTTP proxy would:
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */
package tracking;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TrackingServer {
	public static final Path DATA = Paths.get("stubs", "tracking", "spedizioni.txt");

	/** Listens on 127.0.0.1 at the given port (0 takes a free one) until stopped. */
	public static HttpServer start(int port, Path data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/SITO_SDA-WEB/dispatcherHol", exchange -> {
			byte[] body = new byte[0];
			int status = 405;
			if ("POST".equals(exchange.getRequestMethod())) {
				body = page(code(exchange.getRequestURI().getRawQuery()), data).getBytes(StandardCharsets.UTF_8);
				status = 200;
			}
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static String code(String query) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("id_ldv=")) return URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
		}
		return "";
	}

	/**
	 * For a code of the data file: a page that holds "errore" (an empty error box) and four tables,
	 * the fourth a heading row and then one row per event, alternately rowpari and rowdispari.
	 * For any other code: a page with neither.
	 */
	private static String page(String code, Path data) throws IOException {
		StringBuilder rows = new StringBuilder();
		int n = 0;
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] fields = line.split(";");
			if (code.isEmpty() || !fields[0].trim().equals(code)) continue;
			rows.append("<tr class=\"").append(n++ % 2 == 0 ? "rowpari" : "rowdispari").append("\">");
			for (int i = 1; i < fields.length; i++) rows.append("<td>").append(fields[i].trim()).append("</td>");
			rows.append("</tr>\n");
		}
		if (n == 0) {
			return "<html><body><p>Nessuna spedizione trovata per il codice " + code + "</p></body></html>";
		}
		return "<html><body>\n<div id=\"errore\"></div>\n"
				+ "<table><tr><td>Tracciamento spedizioni</td></tr></table>\n"
				+ "<table><tr><td>Lettera di vettura</td><td>" + code + "</td></tr></table>\n"
				+ "<table><tr><td>Eventi</td><td>" + n + "</td></tr></table>\n"
				+ "<table>\n<tr><th>Data</th><th>Luogo</th><th>Stato</th></tr>\n" + rows + "</table>\n"
				+ "</body></html>";
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : DATA);
		System.out.println("Tracking page stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}
}

/*
 * STAND-IN, not the real relay server. The HTTP database relay behind the Proxy database type is
 * a separate program that can't be had here, so this small replacement does its work: for each
 * POST it opens a JDBC connection to the MariaDB/MySQL database named by sid (on the server set by
 * the relay.server property, default localhost), runs sql with p1..pn bound in order, and answers
 * each result row as one line with every field followed by ';' (NULL as null), an update with its
 * count, and an error with status 500 and the message.
 *
 * Start: java -cp target/crimson.jar relay.ProxyRelay <port>
 */
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class ProxyRelay {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		start(port);
		System.out.println("Relay listening on http://localhost:" + port + "/ for the database server "
				+ System.getProperty("relay.server", "localhost"));
	}

	/**
	 * Listens on loopback at the given port (0 picks a free one) until stopped.
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		StringBuilder out = new StringBuilder();
		try {
			Map<String, String> form = parse(read(exchange.getRequestBody()));
			String url = "jdbc:mysql://" + System.getProperty("relay.server", "localhost") + "/" + form.get("sid");
			try (Connection conn = DriverManager.getConnection(url, form.get("user"), form.get("passwd"));
				 PreparedStatement ps = conn.prepareStatement(form.get("sql"))) {
				for (int i = 1; form.containsKey("p" + i); i++) {
					ps.setString(i, form.get("p" + i));
				}
				if (ps.execute()) {
					ResultSet rs = ps.getResultSet();
					int columns = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						for (int j = 1; j <= columns; j++) {
							String value = rs.getString(j);
							out.append(value == null ? "null" : value).append(';');
						}
						out.append('\n');
					}
				} else {
					out.append(ps.getUpdateCount()).append('\n');
				}
			}
		} catch (Exception e) {
			status = 500;
			out = new StringBuilder(String.valueOf(e.getMessage()));
		}
		byte[] body = out.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	private static Map<String, String> parse(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}

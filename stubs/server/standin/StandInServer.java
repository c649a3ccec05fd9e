/*
 * Stand-in for the servers that the app and its library call (the brand app config server, the
 * shop's API and images), which can't be had here. stubs/hosts points their hosts at
 * this machine, and this answers them on port 80:
 * - /api/appconfig?app_name=NAME answers {"data": CONFIG} with NAME's entry of the data file, or
 *   404 with an error for a name that the file doesn't hold;
 * - any other path is served from the files folder, 404 where it holds no such file.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class StandInServer implements HttpHandler {
	/** What the last request was: its method, address and body. */
	public static volatile String lastRequest;

	final File data;
	final File files;

	StandInServer(File data, File files) {
		this.data = data;
		this.files = files;
	}

	public static HttpServer start(File data, File files) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", new StandInServer(data, files));
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
				+ new String(body, StandardCharsets.UTF_8);
		int code = 200;
		String type = "application/octet-stream";
		byte[] answer;
		try {
			if (path.equals("/api/appconfig")) {
				type = "application/json; charset=utf-8";
				String name = param(exchange.getRequestURI().getRawQuery(), "app_name");
				JSONObject config = new JSONObject(new String(Files.readAllBytes(data.toPath()),
						StandardCharsets.UTF_8)).optJSONObject(name);
				if (config == null) {
					code = 404;
					answer = new JSONObject().put("error", "unknown app: " + name).toString()
							.getBytes(StandardCharsets.UTF_8);
				} else {
					answer = new JSONObject().put("data", config).toString()
							.getBytes(StandardCharsets.UTF_8);
				}
			} else {
				File file = new File(files, path);
				if (file.isFile()) {
					answer = Files.readAllBytes(file.toPath());
					if (path.endsWith(".json")) {
						type = "application/json; charset=utf-8";
					}
				} else {
					code = 404;
					answer = ("no file " + path).getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			code = 500;
			answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}
}

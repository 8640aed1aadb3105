package webstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the app's back end (the server behind the service map and the reports page), which
 * can't run here: a small HTTP server on 127.0.0.1 with an ephemeral port.
 * - GET /path answers the file stubs/web/backend/path (JSON), with "{port}" filled in with this
 *   server's port, so that the service map's urls point back at it; a missing file gives 404.
 * - POST /path (the reports page's uploads and submissions) stores the body as a file under
 *   ${build.dir}/backend (target/backend by default) and answers
 *   {"status":"ok","id":N,"path":"/path","size":bytes}; GET /stored/N answers the stored body's bytes.
 * Every request's path and query is recorded (requests()).
 */
public class Backend {

	private final HttpServer server;
	private final File root = new File(System.getProperty("backend.root", "stubs/web/backend"));
	private final File store = new File(System.getProperty("build.dir", "target"), "backend");
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private int lastId;

	public static Backend start() throws IOException {
		return new Backend();
	}

	private Backend() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The full url of path (which starts with "/") on this server. */
	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	/** The paths (with their queries) requested so far, oldest first. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		byte[] body = exchange.getRequestBody().readAllBytes();
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				File file;
				int id;
				synchronized (this) {
					id = ++lastId;
					store.mkdirs();
					file = new File(store, String.valueOf(id));
					Files.write(file.toPath(), body);
				}
				answer(exchange, 200, "{\"status\":\"ok\",\"id\":" + id + ",\"path\":\"" + path
						+ "\",\"size\":" + body.length + "}");
			} else if (path.startsWith("/stored/")) {
				File file = new File(store, path.substring("/stored/".length()));
				if (file.isFile()) {
					answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				} else {
					answer(exchange, 404, "{\"status\":\"error\"}");
				}
			} else {
				File file = new File(root, path);
				if (file.isFile() && path.endsWith(".png")) {
					answer(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
				} else if (file.isFile() && !path.contains("..")) {
					String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
					answer(exchange, 200, text.replace("{port}", String.valueOf(port())));
				} else {
					answer(exchange, 404, "{\"status\":\"error\"}");
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		answer(exchange, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

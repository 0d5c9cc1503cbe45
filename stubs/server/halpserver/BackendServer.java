// Stands in for the app's REST backend: a small HTTP server on loopback (the JDK's com.sun.net.httpserver)
// that answers the app's endpoints from in-memory data seeded from stubs/data/seed.json, and serves the
// images in stubs/data/images and the photos uploaded to it.
package halpserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * {@code BackendServer.start(0)} starts the stand-in on a free port with a fresh copy of the seed
 * (stubs/data/seed.json under the working directory, or the file named by the System property
 * halp.seed); {@code baseUrl()} is what AppConstants.BASE_URL must be set to; {@code stop()} ends it.
 */
public class BackendServer {

	/** One POST endpoint: the request's JSON body in, the answer out. */
	interface Endpoint {
		JSONObject answer(JSONObject request) throws JSONException;
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final Store store;
	private final People people;
	private final Reviews reviews;
	private final Map<String, Endpoint> routes = new HashMap<>();

	private BackendServer(int port) throws IOException, JSONException {
		store = new Store(new File(System.getProperty("halp.seed", "stubs/data/seed.json")));
		people = new People(store);
		reviews = new Reviews(store);
		Places places = new Places(store);

		routes.put("user/signin", people::signIn);
		routes.put("profile/update", people::update);
		routes.put("profile/remove-picture", people::removePicture);
		routes.put("user/change-password", people::changePassword);
		routes.put("user/feed", people::feed);
		routes.put("user/follow", people::follow);
		routes.put("user/reviews", people::reviews);
		routes.put("user/photos", people::photos);
		routes.put("user/followers", people::followers);
		routes.put("user/list-actions", people::listActions);
		routes.put("tag/all", places::tags);
		routes.put("establishment/nearby", places::nearby);
		routes.put("establishment/all", places::all);
		routes.put("establishment/get", places::get);
		routes.put("establishment/save-actions", places::saveAction);
		routes.put("establishment/photos", places::photos);
		routes.put("establishment/rating", places::rateEstablishment);
		routes.put("employee/rating", places::rateEmployee);
		routes.put("establishment/compare-list", places::compareList);
		routes.put("review/more", reviews::more);
		routes.put("review/single", reviews::single);
		routes.put("review/comments", reviews::comments);
		routes.put("review/add-comment", reviews::addComment);
		routes.put("review/report", reviews::report);
		routes.put("review/delete", reviews::delete);
		routes.put("review/save", reviews::save);
		routes.put("review/remove-photo", reviews::removePhotos);
		routes.put("review/photos-delete", reviews::deletePhotos);

		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable task) {
				Thread thread = new Thread(task, "backend-stand-in");
				thread.setDaemon(true);
				return thread;
			}
		});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		store.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Starts the stand-in on the port (0: any free one). */
	public static BackendServer start(int port) {
		try {
			BackendServer backend = new BackendServer(port);
			backend.server.start();
			return backend;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("The seed file is not valid JSON", e);
		}
	}

	/** "http://127.0.0.1:PORT/", with the trailing slash the app's paths expect. */
	public String baseUrl() {
		return store.base;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
		String[] parts = path.split("/");
		try {
			if (path.startsWith("images/")) {
				serveImage(exchange, parts[parts.length - 1]);
				return;
			}
			byte[] body = readAll(exchange.getRequestBody());
			JSONObject answer;
			synchronized (store) {
				if (parts[0].equals("upload") && parts.length == 3 && parts[1].equals("myprofile")) {
					answer = people.upload(parts[2], filePart(exchange, body));
				} else if (parts[0].equals("upload") && parts.length == 5 && parts[1].equals("review")) {
					answer = reviews.upload(parts[2], parts[3], parts[4], filePart(exchange, body));
				} else if (parts[0].equals("profile") && parts.length == 4 && exchange.getRequestMethod().equals("GET")) {
					answer = people.profile(parts[1], parts[2], parts[3]);
				} else if (routes.containsKey(path)) {
					String text = new String(body, StandardCharsets.UTF_8).trim();
					answer = routes.get(path).answer(text.isEmpty() ? new JSONObject() : new JSONObject(text));
				} else {
					send(exchange, 404, "text/plain", ("No endpoint " + path).getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException | RuntimeException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** images/<file> and images/thumbs/<file>: an uploaded photo, else a file of stubs/data/images. */
	private void serveImage(HttpExchange exchange, String file) throws IOException {
		byte[] image;
		synchronized (store) {
			image = store.uploads.get(file);
		}
		File onDisk = new File(store.imagesDir, file);
		if (image == null && onDisk.isFile())
			image = Files.readAllBytes(onDisk.toPath());
		if (image == null)
			send(exchange, 404, "text/plain", ("No image " + file).getBytes(StandardCharsets.UTF_8));
		else
			send(exchange, 200, file.endsWith(".png") ? "image/png" : "image/jpeg", image);
	}

	/** The bytes of the multipart/form-data part named "file", or null. */
	private static byte[] filePart(HttpExchange exchange, byte[] body) {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		if (at < 0)
			return null;
		byte[] boundary = ("--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int part = indexOf(body, boundary, 0);
		while (part >= 0) {
			int headersEnd = indexOf(body, blankLine, part);
			int next = headersEnd < 0 ? -1 : indexOf(body, boundary, headersEnd);
			if (next < 0)
				return null;
			String headers = new String(body, part, headersEnd - part, StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"file\""))
				return Arrays.copyOfRange(body, headersEnd + 4, next - 2); // the part ends with CRLF before the boundary
			part = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}

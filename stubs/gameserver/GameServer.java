/*
 * Stand-in of the game's HTTP server (stats and avatars) for runs and tests on this machine.
 * POST /avatars/ (multipart, cmd=PUT) keeps a player's avatar, GET /avatars/?cmd=GET&id=UUID serves it back;
 * GET /stats/ records each request's parameters and tells whether the caller's version (the end of its
 * User-Agent) is older than latestVersion.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.ParameterParser;

public class GameServer {
	private static GameServer running;

	public volatile String latestVersion = System.getProperty("gameserver.latestVersion");
	public volatile boolean forceNewVersion = Boolean.getBoolean("gameserver.forceNewVersion");

	private final Map<String, byte[]> avatars = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, String> names = new ConcurrentHashMap<String, String>();
	private final List<Map<String, String>> stats = new CopyOnWriteArrayList<Map<String, String>>();
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "gameserver");
		t.setDaemon(true); // never keeps the JVM alive
		return t;
	});
	private final HttpServer server;

	private GameServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("gameserver.port", 80)), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public static synchronized GameServer start() throws IOException {
		if (running == null) {
			GameServer gs = new GameServer();
			try { // the server's dispatcher thread is a daemon only if the thread that starts it is one
				gs.executor.submit(gs.server::start).get();
			} catch (InterruptedException | ExecutionException e) {
				throw new IOException("game server did not start", e);
			}
			running = gs;
		}
		return running;
	}

	public void stop() {
		synchronized (GameServer.class) {
			server.stop(0);
			executor.shutdownNow();
			if (running == this) running = null;
		}
	}

	public List<Map<String, String>> statsRequests() { return new ArrayList<Map<String, String>>(stats); }

	public void clearStats() { stats.clear(); }

	public byte[] avatar(String uuid) {
		byte[] png = avatars.get(uuid);
		return png == null ? null : png.clone();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			Map<String, String> query = decode(ex.getRequestURI().getRawQuery());
			if (path.equals("/stats/") && method.equals("GET")) {
				stats.add(Collections.unmodifiableMap(query));
				String ua = ex.getRequestHeaders().getFirst("User-Agent"), latest = latestVersion;
				String version = ua == null ? "" : ua.substring(ua.lastIndexOf('/') + 1);
				boolean older = latest != null && compare(latest, version) > 0;
				send(ex, 200, "application/json", !older ? "{}"
						: forceNewVersion ? "{\"new_version\":true,\"force_new_version\":true}" : "{\"new_version\":true}");
			} else if (path.equals("/avatars/") && method.equals("GET") && "GET".equals(query.get("cmd"))) {
				byte[] png = query.get("id") == null ? null : avatars.get(query.get("id"));
				if (png == null) send(ex, 404, "text/plain", "no avatar");
				else send(ex, 200, "image/png", png);
			} else if (path.equals("/avatars/") && method.equals("POST")) {
				Map<String, String> parts = new HashMap<String, String>();
				byte[] png = multipart(ex, parts);
				String uuid = parts.get("uuid");
				if (!"PUT".equals(parts.get("cmd")) || uuid == null || uuid.isEmpty() || png == null) {
					send(ex, 400, "application/json", "{\"result\":\"ERROR\"}");
				} else {
					avatars.put(uuid, png);
					if (parts.get("uname") != null) names.put(uuid, parts.get("uname"));
					send(ex, 200, "application/json", "{\"result\":\"OK\"}");
				}
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} finally {
			ex.close();
		}
	}

	/** Reads the multipart body: text parts go into {@code texts}; returns the "avatar" part's bytes, or null. */
	private static byte[] multipart(HttpExchange ex, Map<String, String> texts) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		ParameterParser parser = new ParameterParser();
		parser.setLowerCaseNames(true);
		String boundary = type == null ? null : parser.parse(type, new char[] {';', ','}).get("boundary");
		if (boundary == null) return null;
		byte[] avatar = null;
		try {
			MultipartStream in = new MultipartStream(ex.getRequestBody(), boundary.getBytes(StandardCharsets.ISO_8859_1), 4096, null);
			in.setHeaderEncoding("UTF-8");
			for (boolean more = in.skipPreamble(); more; more = in.readBoundary()) {
				String name = null;
				for (String line : in.readHeaders().split("\r\n"))
					if (line.toLowerCase().startsWith("content-disposition:"))
						name = parser.parse(line.substring(line.indexOf(':') + 1), ';').get("name");
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.readBodyData(body);
				if ("avatar".equals(name)) avatar = body.toByteArray();
				else if (name != null) texts.put(name, new String(body.toByteArray(), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			return null; // malformed body: answered as a bad request
		}
		return avatar;
	}

	private static Map<String, String> decode(String rawQuery) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty())
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	/** Compares versions numerically part by part ("1.10" > "1.9", "2" > "1.0"); a missing or non-numeric part is 0. */
	private static int compare(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(number(x, i), number(y, i));
			if (c != 0) return c;
		}
		return 0;
	}

	private static long number(String[] parts, int i) {
		return i < parts.length && parts[i].trim().matches("\\d{1,18}") ? Long.parseLong(parts[i].trim()) : 0;
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

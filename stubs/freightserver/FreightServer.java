// Stands in for the freight platform's HTTP API (not available here): a small in-memory replacement server.
package freightserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * The replacement server. Shipper API on "/", the other parties' actions on "/_party/", Baidu's
 * web geocoder on "/geocoder". Every request runs under the store's lock, so the handlers need no
 * further synchronization.
 */
public class FreightServer {
	public static final int DEFAULT_PORT = 8650;

	private HttpServer server;
	private ExecutorService executor;
	private FreightStore store;
	private ShipperApi api;
	private PartyApi party;
	private int port;

	public static void main(String[] args) throws IOException {
		FreightServer s = new FreightServer();
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Freight server listening on http://127.0.0.1:" + s.port + "/");
	}

	/** Starts on 127.0.0.1:port with fresh state read from the seed file. */
	public FreightServer start(int port) throws IOException {
		String seed = System.getProperty("freight.seed", "stubs/freightserver/seed.json");
		Path seedPath = Paths.get(seed);
		store = new FreightStore();
		store.loadSeed(seedPath);
		this.port = port;
		String base = "http://127.0.0.1:" + port + "/";
		api = new ShipperApi(store);
		party = new PartyApi(store, base);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		if (executor != null)
			executor.shutdownNow();
		server = null;
		executor = null;
	}

	public int getPort() {
		return port;
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		String line = ex.getRequestMethod() + " " + ex.getRequestURI();
		try {
			Call c = new Call(ex);
			synchronized (store) {
				reply = c.path.startsWith("_party/") ? party.handle(c)
						: c.is("GET", "geocoder") ? Geocoder.reverse(c) : api.handle(c);
			}
		} catch (HttpError e) {
			reply = Reply.error(e.code, e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Reply.error(500, "服务器错误: " + e);
		}
		System.out.println(line + " -> " + reply.code);
		byte[] body = reply.body;
		String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (ae != null && ae.contains("gzip") && body.length > 0) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
				gz.write(body);
			}
			body = bo.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		if (reply.cookie != null)
			ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
		ex.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	// ---------------------------------------------------------------- plumbing

	/** A failure answered as {"message": ...} with the given status. */
	static final class HttpError extends RuntimeException {
		final int code;

		HttpError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final class Reply {
		static final Gson GSON = new Gson();
		int code = 200;
		String contentType;
		byte[] body;
		String cookie;

		static Reply json(JsonElement e) {
			Reply r = new Reply();
			r.contentType = "application/json; charset=UTF-8";
			// Gson's default writer leaves out null members: an unknown value is simply absent.
			r.body = GSON.toJson(e).getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply text(String s) {
			Reply r = new Reply();
			r.contentType = "text/plain; charset=UTF-8";
			r.body = s.getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply bytes(byte[] b, String type) {
			Reply r = new Reply();
			r.contentType = type;
			r.body = b;
			return r;
		}

		static Reply error(int code, String message) {
			JsonObject o = new JsonObject();
			o.addProperty("message", message);
			Reply r = json(o);
			r.code = code;
			return r;
		}
	}

	/**
	 * One request: method, path (no leading slash, no query), its segments, and the parameters
	 * merged from the query string, a JSON object body, a form body, or a text/plain body (kept
	 * under "KEY_MESSAGE").
	 */
	static final class Call {
		final HttpExchange ex;
		final String method;
		final String path;
		final String[] seg;
		final Map<String, JsonElement> params = new LinkedHashMap<>();
		final String contentType;
		final byte[] body;
		JsonObject json;

		Call(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase();
			String p = latin1ToUtf8(ex.getRequestURI().getRawPath());
			while (p.startsWith("/"))
				p = p.substring(1);
			while (p.endsWith("/"))
				p = p.substring(0, p.length() - 1);
			String[] raw = p.isEmpty() ? new String[0] : p.split("/");
			seg = new String[raw.length];
			for (int i = 0; i < raw.length; i++)
				seg[i] = decode(raw[i]);
			path = String.join("/", seg);
			parseForm(latin1ToUtf8(ex.getRequestURI().getRawQuery()));
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			contentType = ct == null ? "" : ct.toLowerCase();
			if (body.length > 0 && !contentType.startsWith("multipart/")) {
				String text = new String(body, StandardCharsets.UTF_8).trim();
				if (contentType.contains("json") || text.startsWith("{")) {
					try {
						JsonElement e = JsonParser.parseString(text);
						if (e.isJsonObject()) {
							json = e.getAsJsonObject();
							for (Map.Entry<String, JsonElement> en : json.entrySet())
								params.put(en.getKey(), en.getValue());
						}
					} catch (RuntimeException e) {
						throw new HttpError(400, "请求体不是合法的JSON");
					}
				} else if (contentType.contains("x-www-form-urlencoded")) {
					parseForm(text);
				} else {
					params.put("KEY_MESSAGE", new JsonPrimitive(text));
				}
			}
		}

		private void parseForm(String q) {
			if (q == null || q.isEmpty())
				return;
			for (String kv : q.split("&")) {
				if (kv.isEmpty())
					continue;
				int i = kv.indexOf('=');
				String k = decode(i < 0 ? kv : kv.substring(0, i));
				String v = i < 0 ? "" : decode(kv.substring(i + 1));
				params.put(k, new JsonPrimitive(v));
			}
		}

		/** A request line holding raw (unescaped) UTF-8 bytes arrives as Latin-1 text: read those bytes as UTF-8. */
		static String latin1ToUtf8(String s) {
			if (s == null || s.chars().allMatch(ch -> ch < 0x80) || s.chars().anyMatch(ch -> ch > 0xFF))
				return s;
			return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		}

		static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		/** Method and path match; "*" matches one segment. PUT is taken as POST (both are writes). */
		boolean is(String m, String pattern) {
			if (!(method.equals("PUT") ? "POST" : method).equals(m))
				return false;
			String[] ps = pattern.split("/");
			if (ps.length != seg.length)
				return false;
			for (int i = 0; i < ps.length; i++)
				if (!ps[i].equals("*") && !ps[i].equals(seg[i]))
					return false;
			return true;
		}

		/** A parameter as text ("" counts as absent); JSON objects come back as their JSON text. */
		String str(String k) {
			JsonElement e = params.get(k);
			if (e == null || e.isJsonNull())
				return null;
			String s = e.isJsonPrimitive() ? e.getAsString() : e.toString();
			return s.trim().isEmpty() ? null : s.trim();
		}

		String need(String k) {
			String s = str(k);
			if (s == null)
				throw new HttpError(400, "缺少参数 " + k);
			return s;
		}

		JsonObject obj(String k) {
			JsonElement e = params.get(k);
			if (e == null || e.isJsonNull())
				return null;
			if (e.isJsonObject())
				return e.getAsJsonObject();
			try {
				JsonElement p = JsonParser.parseString(e.getAsString());
				return p.isJsonObject() ? p.getAsJsonObject() : null;
			} catch (RuntimeException x) {
				return null;
			}
		}

		Double dbl(String k) {
			String s = str(k);
			if (s == null)
				return null;
			try {
				return Double.valueOf(s);
			} catch (NumberFormatException e) {
				throw new HttpError(400, "参数 " + k + " 不是数字");
			}
		}

		Integer integer(String k) {
			Double d = dbl(k);
			return d == null ? null : (int) Math.round(d);
		}

		Long lng(String k) {
			Double d = dbl(k);
			return d == null ? null : d.longValue();
		}

		Boolean bool(String k) {
			String s = str(k);
			return s == null ? null : Boolean.valueOf(s);
		}

		String cookie(String name) {
			for (String h : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList()))
				for (String part : h.split(";")) {
					String t = part.trim();
					if (t.startsWith(name + "="))
						return t.substring(name.length() + 1);
				}
			return null;
		}

		/** The named part of a multipart/form-data body: {file name, bytes}, or null. */
		Object[] part(String name) {
			int b = contentType.indexOf("boundary=");
			if (!contentType.startsWith("multipart/") || b < 0)
				return null;
			String boundary = ex.getRequestHeaders().getFirst("Content-Type").substring(b + 9).split(";")[0].trim();
			if (boundary.startsWith("\"") && boundary.endsWith("\""))
				boundary = boundary.substring(1, boundary.length() - 1);
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
					break;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (headEnd < 0)
					break;
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int next = indexOf(body, delim, headEnd + 4);
				if (next < 0)
					break;
				int end = next - 2; // strip the CRLF before the delimiter
				String disp = "";
				for (String h : head.split("\r\n"))
					if (h.toLowerCase().startsWith("content-disposition"))
						disp = h;
				if (name.equals(attr(disp, "name"))) {
					byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
					return new Object[] { attr(disp, "filename"), data };
				}
				pos = next;
			}
			return null;
		}

		private static String attr(String header, String key) {
			for (String p : header.split(";")) {
				String t = p.trim();
				if (t.startsWith(key + "=")) {
					String v = t.substring(key.length() + 1);
					return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
				}
			}
			return null;
		}

		private static int indexOf(byte[] data, byte[] pat, int from) {
			outer: for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
				for (int j = 0; j < pat.length; j++)
					if (data[i + j] != pat[j])
						continue outer;
				return i;
			}
			return -1;
		}
	}
}

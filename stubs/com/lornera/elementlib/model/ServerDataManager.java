// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.lornera.elementlib.common.ElementNetUtil;
import com.lornera.elementlib.common.LogTool;
import com.lornera.elementlib.control.listener.DataCallback;
import com.lornera.elementlib.control.listener.NetConnectListener;
import com.lornera.elementlib.control.listener.ProgressDialogListener;
import com.lornera.elementlib.domain.RequestBean;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Talks to the app's server over HTTP (HttpURLConnection on a background thread).
 *
 * The method chooses the verb: getDataFromServerHttpGet = GET, getDataFromServerHttpDelete =
 * DELETE, getDataFromServer = POST. The url is hostUrl + the bean's relative requestUrl. For GET
 * and DELETE the request map, if any, becomes the query string. For POST the httpType chooses the
 * body: 3 (and any other type) = requestJson if set, else the map as a JSON object
 * (application/json), else empty; 0 = the map goes to the query string, empty body; 5 = the map's
 * "KEY_MESSAGE" value as text/plain, else empty.
 *
 * The stored session cookie (SP_MAIN_COOKIE) is sent on every request; when the bean's
 * needSetCookie is true a Set-Cookie in the response replaces it. A gzip response is decoded.
 *
 * Callbacks come on the main thread, exactly one per request: NetConnectListener.onFailure when
 * the network is unavailable or the server cannot be connected to (processData(-1, null,
 * message) when there is no such listener); otherwise DataCallback.processData(status, parsed
 * object or null, raw body). Unless the call is silent, ProgressDialogListener.show is called
 * before the request and dismiss before the result callback.
 */
public class ServerDataManager {

	private static final String TAG = "ServerDataManager";

	/** Status passed to processData when no HTTP answer was received. */
	public static final int STATUS_NO_RESPONSE = -1;

	private static final String METHOD_GET = "GET";
	private static final String METHOD_DELETE = "DELETE";
	private static final String METHOD_POST = "POST";

	private static final Pattern PERCENT_ESCAPE = Pattern.compile("%[0-9A-Fa-f]{2}");
	private static final String HEX = "0123456789ABCDEF";
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String DEFAULT_PROGRESS_MSG = "请稍候...";

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});

	private static final Gson GSON = new Gson();

	private final Context context;
	private final String hostUrl;
	private final ProgressDialogListener progressDialogListener;
	private final NetConnectListener netConnectListener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ServerDataManager(Context context, String hostUrl,
			ProgressDialogListener progressDialogListener, NetConnectListener netConnectListener) {
		this.context = context;
		this.hostUrl = hostUrl;
		this.progressDialogListener = progressDialogListener;
		this.netConnectListener = netConnectListener;
	}

	/** POST. */
	public <T> void getDataFromServer(RequestBean requestBean, DataCallback<T> callback,
			boolean inSilence) {
		request(METHOD_POST, requestBean, callback, inSilence);
	}

	/** GET. */
	public <T> void getDataFromServerHttpGet(RequestBean requestBean, DataCallback<T> callback,
			boolean inSilence) {
		request(METHOD_GET, requestBean, callback, inSilence);
	}

	/** DELETE. */
	public <T> void getDataFromServerHttpDelete(RequestBean requestBean,
			DataCallback<T> callback, boolean inSilence) {
		request(METHOD_DELETE, requestBean, callback, inSilence);
	}

	private <T> void request(final String method, final RequestBean bean,
			final DataCallback<T> callback, boolean inSilence) {
		final boolean showProgress = !inSilence && progressDialogListener != null;
		boolean shown = false;
		try {
			final Context ctx = bean != null && bean.getContext() != null ? bean.getContext()
					: context;
			if (!isNetworkAvailable(ctx)) {
				deliverNoNetwork(callback, false, "网络不可用");
				return;
			}
			if (showProgress) {
				shown = true;
				runOnMain(new Runnable() {
					@Override
					public void run() {
						progressDialogListener.show(DEFAULT_PROGRESS_MSG);
					}
				});
			}
			EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					execute(method, bean, ctx, callback, showProgress);
				}
			});
		} catch (Throwable e) {
			// never throw into the caller
			LogTool.e(TAG, e);
			deliverResult(callback, shown, STATUS_NO_RESPONSE, null, String.valueOf(e.getMessage()));
		}
	}

	private <T> void execute(String method, RequestBean bean, Context ctx,
			DataCallback<T> callback, boolean showProgress) {
		HttpURLConnection conn = null;
		try {
			if (bean == null) {
				throw new IOException("no request");
			}
			Map<String, Object> map = bean.getRequestDataMap();
			int httpType = bean.getHttpType();
			String url = joinUrl(hostUrl, bean.getRequestUrl());

			byte[] body = null;
			String contentType = null;
			if (METHOD_POST.equals(method)) {
				if (httpType == 0) {
					url = appendQuery(url, map);
					body = new byte[0];
				} else if (httpType == 5) {
					if (map != null && map.containsKey("KEY_MESSAGE")) {
						body = String.valueOf(map.get("KEY_MESSAGE")).getBytes(UTF_8);
						contentType = "text/plain; charset=UTF-8";
					} else {
						body = new byte[0];
					}
				} else {
					String json = bean.getRequestJson();
					if (json == null && map != null) {
						json = new JSONObject(map).toString();
					}
					if (json != null) {
						body = json.getBytes(UTF_8);
						contentType = "application/json; charset=UTF-8";
					} else {
						body = new byte[0];
					}
				}
			} else {
				url = appendQuery(url, map);
			}
			url = encodeIllegal(url, false);

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept", "application/json, text/plain, */*");
			if (bean.isDoGZip()) {
				conn.setRequestProperty("Accept-Encoding", "gzip");
			}
			String cookie = ElementNetUtil.getCookie(ctx);
			if (cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}
			if (contentType != null) {
				conn.setRequestProperty("Content-Type", contentType);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(body.length);
			}

			try {
				conn.connect();
			} catch (IOException e) {
				if (isUnreachable(e)) {
					LogTool.e(TAG, e);
					deliverNoNetwork(callback, showProgress, String.valueOf(e.getMessage()));
					return;
				}
				throw e;
			}

			if (body != null) {
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}

			int status = conn.getResponseCode();
			String responseBody = readBody(conn, status);

			if (bean.isNeedSetCookie()) {
				saveCookie(ctx, conn);
			}

			Object parsed = null;
			if (status == HttpURLConnection.HTTP_OK) {
				Class<?> parseClass = bean.getParseClass();
				if (parseClass != null && responseBody.trim().length() > 0) {
					try {
						parsed = GSON.fromJson(responseBody, parseClass);
					} catch (Throwable e) {
						LogTool.e(TAG, new Exception("cannot parse " + parseClass.getName(), e));
					}
				}
			} else if (responseBody.length() == 0 && conn.getResponseMessage() != null) {
				responseBody = conn.getResponseMessage();
			}
			@SuppressWarnings("unchecked")
			T obj = (T) parsed;
			deliverResult(callback, showProgress, status, obj, responseBody);
		} catch (Throwable e) {
			LogTool.e(TAG, e);
			deliverResult(callback, showProgress, STATUS_NO_RESPONSE, null,
					String.valueOf(e.getMessage()));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// ------------------------------------------------------------------ callbacks

	private <T> void deliverResult(final DataCallback<T> callback, final boolean dismiss,
			final int status, final T obj, final String body) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (dismiss) {
					dismissProgress();
				}
				if (callback != null) {
					try {
						callback.processData(status, obj, body);
					} catch (Exception e) {
						LogTool.e(TAG, e);
					}
				}
			}
		});
	}

	private <T> void deliverNoNetwork(final DataCallback<T> callback, final boolean dismiss,
			final String message) {
		if (netConnectListener == null) {
			deliverResult(callback, dismiss, STATUS_NO_RESPONSE, null, message);
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (dismiss) {
					dismissProgress();
				}
				try {
					netConnectListener.onFailure();
				} catch (Exception e) {
					LogTool.e(TAG, e);
				}
			}
		});
	}

	private void dismissProgress() {
		try {
			progressDialogListener.dismiss();
		} catch (Exception e) {
			LogTool.e(TAG, e);
		}
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				r.run();
			} catch (Exception e) {
				LogTool.e(TAG, e);
			}
		} else {
			handler.post(r);
		}
	}

	// ------------------------------------------------------------------ network helpers

	@SuppressWarnings("deprecation")
	private static boolean isNetworkAvailable(Context ctx) {
		if (ctx == null) {
			return true;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return true;
			}
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			// e.g. a missing ACCESS_NETWORK_STATE permission: let the request itself find out
			LogTool.e(TAG, e);
			return true;
		}
	}

	private static boolean isUnreachable(IOException e) {
		return e instanceof ConnectException || e instanceof NoRouteToHostException
				|| e instanceof UnknownHostException || e instanceof SocketTimeoutException;
	}

	private static String readBody(HttpURLConnection conn, int status) throws IOException {
		InputStream in;
		try {
			in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		} catch (IOException e) {
			in = conn.getErrorStream();
		}
		if (in == null) {
			return "";
		}
		try {
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return new String(bos.toByteArray(), charsetOf(conn.getContentType()));
		} finally {
			in.close();
		}
	}

	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					try {
						return Charset.forName(part.substring(8).replace("\"", "").trim());
					} catch (Exception ignored) {
					}
				}
			}
		}
		return UTF_8;
	}

	/** Keeps the name=value part of each Set-Cookie of the response under SP_MAIN_COOKIE. */
	private static void saveCookie(Context ctx, HttpURLConnection conn) {
		Map<String, List<String>> headers = conn.getHeaderFields();
		if (headers == null) {
			return;
		}
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			if (entry.getKey() == null || !"Set-Cookie".equalsIgnoreCase(entry.getKey())
					|| entry.getValue() == null) {
				continue;
			}
			for (String value : entry.getValue()) {
				if (value == null) {
					continue;
				}
				int semi = value.indexOf(';');
				String pair = (semi >= 0 ? value.substring(0, semi) : value).trim();
				if (pair.length() > 0 && pair.indexOf('=') > 0) {
					pairs.add(pair);
				}
			}
		}
		if (pairs.isEmpty()) {
			return;
		}
		StringBuilder cookie = new StringBuilder();
		for (String pair : pairs) {
			if (cookie.length() > 0) {
				cookie.append("; ");
			}
			cookie.append(pair);
		}
		ElementNetUtil.setCookie(ctx, cookie.toString());
	}

	// ------------------------------------------------------------------ url helpers

	/** host + relative url with exactly one "/" between them. */
	static String joinUrl(String host, String path) {
		if (host == null) {
			host = "";
		}
		if (path == null || path.length() == 0) {
			return host;
		}
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		boolean hostSlash = host.endsWith("/");
		boolean pathSlash = path.startsWith("/");
		if (hostSlash && pathSlash) {
			return host + path.substring(1);
		}
		if (!hostSlash && !pathSlash) {
			return host + "/" + path;
		}
		return host + path;
	}

	/** url + "?k=v&..." (joined with "&" when url already has a query); nothing for an empty map. */
	static String appendQuery(String url, Map<String, Object> map) {
		if (map == null || map.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		boolean first = url.indexOf('?') < 0;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (first) {
				sb.append('?');
				first = false;
			} else if (sb.charAt(sb.length() - 1) != '?' && sb.charAt(sb.length() - 1) != '&') {
				sb.append('&');
			}
			sb.append(encodeValue(String.valueOf(entry.getKey())));
			sb.append('=');
			Object value = entry.getValue();
			sb.append(value == null ? "" : encodeValue(String.valueOf(value)));
		}
		return sb.toString();
	}

	/**
	 * A query value as sent: left as is when it already holds %XX escapes (the caller encoded
	 * it), else every character that is not safe inside a query value is percent-encoded as UTF-8.
	 */
	static String encodeValue(String value) {
		if (PERCENT_ESCAPE.matcher(value).find()) {
			return value;
		}
		return encodeIllegal(value, true);
	}

	/**
	 * Percent-encodes (UTF-8) the characters that may not appear in a url: space, control and
	 * non-ASCII characters and "<>\"\\^`{|}". For a query value (inValue) also "%&=+#[]" so the value
	 * cannot break the query. An existing "%" is kept when not in a value.
	 */
	static String encodeIllegal(String s, boolean inValue) {
		StringBuilder sb = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean ok = c > 0x20 && c < 0x7f && "<>\"\\^`{|}".indexOf(c) < 0
					&& !(inValue && "%&=+#[]".indexOf(c) >= 0);
			if (ok) {
				if (sb != null) {
					sb.append(c);
				}
				continue;
			}
			if (sb == null) {
				sb = new StringBuilder(s.length() + 16);
				sb.append(s, 0, i);
			}
			int end = i + 1;
			if (Character.isHighSurrogate(c) && end < s.length()
					&& Character.isLowSurrogate(s.charAt(end))) {
				end++;
			}
			for (byte b : s.substring(i, end).getBytes(UTF_8)) {
				sb.append('%').append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
			}
			i = end - 1;
		}
		return sb == null ? s : sb.toString();
	}
}

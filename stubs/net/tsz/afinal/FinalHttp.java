// Stand-in for afinal's net.tsz.afinal.FinalHttp: download() as a plain HttpURLConnection GET on a background thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private int timeout = 30 * 1000;

	public FinalHttp() {
	}

	public void configTimeout(int timeout) {
		this.timeout = timeout;
	}

	public HttpHandler<File> download(String url, String target, AjaxCallBack<File> callback) {
		return download(url, target, false, callback);
	}

	/**
	 * Saves the body of GET url into target. The callbacks run on the main thread, always after
	 * this method has returned: onStart, onLoading (progress), then onSuccess(File) or
	 * onFailure(Throwable, status code or 0, message). With isResume an existing partial file is
	 * continued with a Range request.
	 */
	public HttpHandler<File> download(final String url, final String target, final boolean isResume,
			final AjaxCallBack<File> callback) {
		final HttpHandler<File> handler = new HttpHandler<File>();
		// Each download runs on its own new daemon thread, where afinal runs requests as
		// HttpHandler tasks on a shared thread pool.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				post(new Runnable() {
					@Override
					public void run() {
						if (callback != null && !handler.isStop()) {
							callback.onStart();
						}
					}
				});
				HttpURLConnection conn = null;
				try {
					File file = new File(target);
					File parent = file.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					long existing = isResume && file.exists() ? file.length() : 0;
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					if (existing > 0) {
						conn.setRequestProperty("Range", "bytes=" + existing + "-");
					}
					int code = conn.getResponseCode();
					// On a resumed download afinal reports a 416 through onFailure, passing the
					// status as errorNo; this stub calls onSuccess with the existing file instead.
					if (code == 416 && existing > 0) {
						// the file is already complete
						success(handler, callback, file);
						return;
					}
					if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
						fail(handler, callback, new IOException("HTTP " + code), code, "HTTP " + code);
						return;
					}
					boolean append = code == HttpURLConnection.HTTP_PARTIAL;
					long done = append ? existing : 0;
					long length = conn.getContentLength();
					final long total = length < 0 ? -1 : length + done;
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file, append);
					try {
						byte[] buf = new byte[8192];
						long lastReport = 0;
						int n;
						while ((n = in.read(buf)) != -1) {
							if (handler.isStop()) {
								return;
							}
							out.write(buf, 0, n);
							done += n;
							long now = SystemClock.uptimeMillis();
							if (callback != null && callback.isProgress() && now - lastReport >= callback.getRate()) {
								lastReport = now;
								loading(handler, callback, total, done);
							}
						}
					} finally {
						out.close();
						in.close();
					}
					if (callback != null && callback.isProgress()) {
						loading(handler, callback, total < 0 ? done : total, done);
					}
					success(handler, callback, file);
				} catch (Throwable t) {
					fail(handler, callback, t, 0, String.valueOf(t.getMessage()));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}, "FinalHttp-download");
		thread.setDaemon(true);
		thread.start();
		return handler;
	}

	private static void post(Runnable r) {
		MAIN.post(r);
	}

	private static void loading(final HttpHandler<File> handler, final AjaxCallBack<File> callback,
			final long count, final long current) {
		post(new Runnable() {
			@Override
			public void run() {
				if (!handler.isStop()) {
					callback.onLoading(count, current);
				}
			}
		});
	}

	private static void success(final HttpHandler<File> handler, final AjaxCallBack<File> callback, final File file) {
		post(new Runnable() {
			@Override
			public void run() {
				if (callback != null && !handler.isStop()) {
					callback.onSuccess(file);
				}
			}
		});
	}

	private static void fail(final HttpHandler<File> handler, final AjaxCallBack<File> callback,
			final Throwable t, final int errorNo, final String msg) {
		post(new Runnable() {
			@Override
			public void run() {
				if (callback != null && !handler.isStop()) {
					callback.onFailure(t, errorNo, msg);
				}
			}
		});
	}
}

// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.lornera.elementlib.control.listener.OnFileLoadListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads an image off the main thread: from the file cache (external storage + cacheDir, file
 * named after the url's last path segment) or else downloaded and cached there, then decoded to
 * a Bitmap. The listener is called on the main thread: onFileLoad(200, url, bitmap) or
 * onError(code, url) (the HTTP status, or -1).
 */
public class SyncImageLoader {

	private static final String TAG = "SyncImageLoader";

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public SyncImageLoader(Context context) {
		this.context = context;
	}

	public void loadImage(final String url, final String cacheDir, final OnFileLoadListener listener) {
		if (url == null || url.length() == 0 || url.endsWith("null")) {
			postError(listener, -1, url);
			return;
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				load(url, cacheDir, listener);
			}
		});
	}

	private void load(String url, String cacheDir, OnFileLoadListener listener) {
		try {
			File file = cacheFile(url, cacheDir);
			if (file != null && file.exists()) {
				Bitmap cached = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (cached != null) {
					postLoaded(listener, url, cached);
					return;
				}
				file.delete();
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setUseCaches(false);
			String cookie = ElementNetUtil.getCookie(context);
			if (cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}
			byte[] data;
			try {
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					postError(listener, code, url);
					return;
				}
				data = readAll(conn.getInputStream());
			} finally {
				conn.disconnect();
			}

			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				postError(listener, -1, url);
				return;
			}
			if (file != null) {
				writeCache(file, data);
			}
			postLoaded(listener, url, bitmap);
		} catch (Exception e) {
			LogTool.e(TAG, e);
			postError(listener, -1, url);
		}
	}

	/** The cache file for url, or null when the cache folder cannot be made. */
	private File cacheFile(String url, String cacheDir) {
		try {
			String name = url;
			int q = name.indexOf('?');
			if (q >= 0) {
				name = name.substring(0, q);
			}
			name = name.substring(name.lastIndexOf('/') + 1);
			if (name.length() == 0) {
				name = Integer.toHexString(url.hashCode());
			}
			File dir = new File(Environment.getExternalStorageDirectory().getPath()
					+ (cacheDir == null ? "" : cacheDir));
			if (!dir.exists() && !dir.mkdirs()) {
				return null;
			}
			return new File(dir, name);
		} catch (Exception e) {
			LogTool.e(TAG, e);
			return null;
		}
	}

	private void writeCache(File file, byte[] data) {
		File tmp = new File(file.getPath() + ".tmp");
		OutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			out.write(data);
			out.close();
			out = null;
			if (!tmp.renameTo(file)) {
				tmp.delete();
			}
		} catch (Exception e) {
			LogTool.e(TAG, e);
			tmp.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}

	private void postLoaded(final OnFileLoadListener listener, final String url, final Bitmap bitmap) {
		if (listener == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onFileLoad(HttpURLConnection.HTTP_OK, url, bitmap);
				} catch (Exception e) {
					LogTool.e(TAG, e);
				}
			}
		});
	}

	private void postError(final OnFileLoadListener listener, final int code, final String url) {
		if (listener == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onError(code, url);
				} catch (Exception e) {
					LogTool.e(TAG, e);
				}
			}
		});
	}
}

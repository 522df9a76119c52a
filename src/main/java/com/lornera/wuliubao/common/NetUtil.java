/*
 * Sends one local file to the server as a single-part multipart POST and returns the trimmed
 * response body as the server's name for the file. The request is built by hand from a header
 * block, the raw file bytes and a closing boundary, and the exact total length is declared up
 * front. A missing file or a non-200 status gives "", while network and I/O errors propagate to
 * the caller.
 */
package com.lornera.wuliubao.common;

import android.content.Context;
import android.util.Log;

import com.lornera.wuliubao.R;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * File upload to the app's server.
 */
public class NetUtil {
	private static final String TAG = NetUtil.class.getSimpleName();

	/**
	 * Uploads a local file (POST host_url + "file", multipart/form-data, part "file") with the
	 * stored session cookie. Blocking: call it off the main thread. Returns the server's name for
	 * the file, or "" when the upload failed.
	 */
	public static String uploadFile(Context context, String localPath) throws Exception {
		File file = new File(localPath);
		if (!file.isFile()) {
			Log.w(TAG, "no file " + localPath);
			return "";
		}
		// The timestamp makes it unlikely that the boundary appears inside the file bytes.
		String boundary = "----wuliubao" + System.currentTimeMillis();
		// The type is guessed from the file extension; an unknown extension falls back to the
		// generic binary type.
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.host_url) + "file").openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The cookie comes from the shared light DB; without one, no Cookie header is sent.
			String cookie = Utility.getStringFromLightDB(context, "SP_MAIN_COOKIE");
			if (Utility.isNotNull(cookie)) {
				conn.setRequestProperty("Cookie", cookie);
			}
			byte[] head = ("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8");
			byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
			// The declared length must equal the bytes written exactly. With a 25-character
			// boundary the tail is 33 bytes, so a 100-byte head and a 2,000-byte file give 2,133.
			// The file must not change size between length() and the read loop.
			conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);

			OutputStream out = conn.getOutputStream();
			out.write(head);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			out.write(tail);
			out.flush();
			out.close();

			// Reading the code completes the request; only 200 counts, so other success codes also
			// give "".
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "upload failed: " + code);
				return "";
			}
			InputStream body = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[1024];
				int len;
				while ((len = body.read(buffer)) != -1) {
					result.write(buffer, 0, len);
				}
			} finally {
				body.close();
			}
			return result.toString("UTF-8").trim();
		} finally {
			// Disconnect runs on every path, including the early returns and thrown errors.
			conn.disconnect();
		}
	}
}

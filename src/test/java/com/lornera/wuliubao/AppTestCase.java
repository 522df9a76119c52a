package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.lornera.wuliubao.common.Utility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import freightserver.FreightServer;

/**
 * Runs the app under Robolectric against the replacement server, started fresh for each test on the
 * port that R.string.host_url names. The other parties' actions go through its /_party/ path.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {
	protected FreightServer server;
	protected String host;

	@Before
	public void startServer() throws Exception {
		host = context().getString(R.string.host_url);
		server = new FreightServer().start(Uri.parse(host).getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds: the app's requests run on real threads. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	protected void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected void idle(long seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	/** The activity that the given one started, created and resumed as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	protected void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Logs the account in the way LoginActivity leaves it: phone, password and session stored. */
	protected void loginAs(String phone) throws Exception {
		HttpURLConnection c = open("authentication", "POST");
		c.setRequestProperty("Content-Type", "application/json");
		write(c, "{\"username\":\"" + phone + "\",\"password\":\"123456\"}");
		assertEquals(200, c.getResponseCode());
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		Utility.saveStringToLightDB(context(), "SP_MAIN_COOKIE", cookie);
		Utility.saveStringToLightDB(context(), "SP_MAIN_MOBILE", phone);
		Utility.saveStringToLightDB(context(), "SP_MAIN_PASSWORD", "123456");
	}

	/** An action of the platform's other parties (drivers, back office, SMS network). */
	protected JSONObject party(String action, String query) throws Exception {
		HttpURLConnection c = open("_party/" + action + "?" + query, "POST");
		write(c, "");
		String body = read(c);
		assertEquals(action + ": " + body, 200, c.getResponseCode());
		return new JSONObject(body);
	}

	/** A GET of the shipper API with the stored session, to check what the server keeps. */
	protected String api(String path) throws Exception {
		HttpURLConnection c = open(path, "GET");
		c.setRequestProperty("Cookie", Utility.getStringFromLightDB(context(), "SP_MAIN_COOKIE"));
		return read(c);
	}

	private HttpURLConnection open(String path, String method) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(host + path).openConnection();
		c.setRequestMethod(method);
		return c;
	}

	private static void write(HttpURLConnection c, String body) throws Exception {
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String read(HttpURLConnection c) throws Exception {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(out);
		return out.toString("UTF-8");
	}

	/** Draws the activity's window into target/screens/name.png (needs @GraphicsMode NATIVE). */
	protected static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

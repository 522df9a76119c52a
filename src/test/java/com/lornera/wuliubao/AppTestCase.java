/*
 * A base class that runs each test against a FreightServer started beforehand on the port of
 * R.string.host_url and stopped afterwards. Its UI helpers (click, choose, resultTo) drive screens
 * and then idle the looper, because in PAUSED mode nothing posted to the main thread runs until
 * someone idles it. Work on background threads is awaited with waitFor. The HTTP helpers log in,
 * act as the other parties and read stored data over HttpURLConnection, sharing the cookie kept in
 * the app's light DB.
 */
package com.lornera.wuliubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.lornera.wuliubao.common.Utility;
import com.lornera.wuliubao.view.activity.MainActivity;

import org.json.JSONArray;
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
	/**
	 * The network seen at the first online() call, kept so that online(true) can restore it after
	 * it was set to null.
	 */
	private NetworkInfo network;
	protected FreightServer server;
	protected String host;

	@Before
	public void startServer() throws Exception {
		host = context().getString(R.string.host_url);
		// Only the port is taken from the URL, so the server listens where the app's requests go.
		server = new FreightServer().start(Uri.parse(host).getPort());
		Utility.setAccountInfo(context(), null); // the cached profile is static: no test inherits one
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Turns the network off or back on. */
	protected void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null)
			network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds: the app's requests run on real threads. */
	protected void waitFor(String what, BooleanSupplier condition) {
		// A 15-second wall-clock limit; each round idles the looper, checks the condition, then
		// sleeps 20 ms so worker threads can post their results.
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
		// Advances the paused looper's clock by the given seconds, running delayed messages that
		// fall due.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	/** The activity that the given one started, created and resumed as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
		// Compares class names, so starting a different screen fails with both names shown.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// The new instance is built from the started intent, so it sees the extras the caller put
		// in.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Hands the result of `child`, which has finished, to `parent`, which started it for a result. */
	protected void resultTo(Activity child, Activity parent) {
		assertTrue(child.getClass().getSimpleName() + " still open", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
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

	/** Taps, in the drop-down menu shown last, the row reading each item in turn (each tap may open the next menu). */
	protected void choose(String... items) {
		for (String item : items) {
			android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue("no menu showing for " + item, popup != null && popup.isShowing());
			android.widget.ListView list = (android.widget.ListView) popup.getContentView();
			int position = 0;
			// Rows are matched by their toString text, and the first equal row wins.
			while (position < list.getCount() && !item.equals(String.valueOf(list.getItemAtPosition(position))))
				position++;
			assertTrue("no row " + item, position < list.getCount());
			list.performItemClick(null, position, list.getItemIdAtPosition(position));
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Picks "从相册选择" in PhotoChooseHelper's dialog and hands the host, through its onActivityResult, a file://
	 * Uri of a small image of one colour, as a gallery would (needs @GraphicsMode NATIVE for a real image).
	 */
	protected void pickFromGallery(Activity host, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		// The colour in hex is part of the file name, so images of different colours do not
		// overwrite each other.
		File f = new File(context().getCacheDir(), "gallery" + Integer.toHexString(color) + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		// Clicks item 1 of the latest alert dialog, which must already be showing; the intent that
		// click starts is checked below to be a content picker.
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent picker = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	/** Logs the account in the way LoginActivity leaves it: phone, password and session stored. */
	protected void loginAs(String phone) throws Exception {
		HttpURLConnection c = open("authentication", "POST");
		c.setRequestProperty("Content-Type", "application/json");
		// Every seeded account here logs in with 123456, which is stored below as the remembered
		// password.
		write(c, "{\"username\":\"" + phone + "\",\"password\":\"123456\"}");
		assertEquals(200, c.getResponseCode());
		// Only the name=value part of the first Set-Cookie is kept, e.g. "SID=x; Path=/" becomes
		// "SID=x", which is the form a Cookie header sends.
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		Utility.saveStringToLightDB(context(), "SP_MAIN_COOKIE", cookie);
		Utility.saveStringToLightDB(context(), "SP_MAIN_MOBILE", phone);
		Utility.saveStringToLightDB(context(), "SP_MAIN_PASSWORD", "123456");
	}

	/** Logs the seeded account in and opens Main as Splash does, once Main has its profile. */
	protected MainActivity openMain(String phone) throws Exception {
		loginAs(phone);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Main fetches the profile in the background; the phone check makes sure a profile of a
		// different account does not count.
		waitFor("profile of " + phone, () -> Utility.getAccountInfo(main) != null
				&& phone.equals(Utility.getAccountInfo(main).getPhone()));
		return main;
	}

	/** An action of the platform's other parties (drivers, back office, SMS network). */
	protected JSONObject party(String action, String query) throws Exception {
		return new JSONObject(partyReply(action, query));
	}

	/** An other-party action whose reply is a list (what the platform keeps, e.g. feedback). */
	protected JSONArray partyList(String action, String query) throws Exception {
		return new JSONArray(partyReply(action, query));
	}

	private String partyReply(String action, String query) throws Exception {
		HttpURLConnection c = open("_party/" + action + "?" + query, "POST");
		// An empty body still makes this a POST with a request body.
		write(c, "");
		String body = read(c);
		// The action name and the reply body go into the failure message, so a refused party
		// action shows why.
		assertEquals(action + ": " + body, 200, c.getResponseCode());
		return body;
	}

	/** A GET of the shipper API with the stored session, to check what the server keeps. */
	protected String api(String path) throws Exception {
		HttpURLConnection c = open(path, "GET");
		c.setRequestProperty("Cookie", Utility.getStringFromLightDB(context(), "SP_MAIN_COOKIE"));
		return read(c);
	}

	/** A POST of the shipper API with the stored session and a JSON body, as the app sends it; the reply must be 200. */
	protected String apiPost(String path, String json) throws Exception {
		HttpURLConnection c = open(path, "POST");
		c.setRequestProperty("Cookie", Utility.getStringFromLightDB(context(), "SP_MAIN_COOKIE"));
		c.setRequestProperty("Content-Type", "application/json");
		write(c, json);
		String body = read(c);
		assertEquals(path + ": " + body, 200, c.getResponseCode());
		return body;
	}

	/**
	 * A waybill of the logged-in shipper as ConfirmAddressActivity publishes it (heavy 12 t, van 9.6 m, Beijing
	 * Chaoyang to Shanghai Pudong, tomorrow, 1000 yuan), with the JSON members in `more` (",\"k\":v" or ""): its id.
	 */
	protected String publishedWaybill(String more) throws Exception {
		// deliveryTime is now plus 86,400,000 ms, one day ahead, in epoch milliseconds.
		return apiPost("shipper/waybill", "{\"type\":\"heavy\",\"weight\":\"12\",\"vehicleModel\":\"van\",\"vehicleLength\":\"9.6\","
				+ "\"from\":{\"areaCode\":\"110105\"},\"to\":{\"areaCode\":\"310115\"},\"deliveryTime\":"
				+ (System.currentTimeMillis() + 86400000L) + ",\"bid\":\"1000\",\"pricingMode\":\"fix\"" + more + "}");
	}

	/** A waybill of the logged-in shipper, published as the app does, bid on by the driver, dealt and loaded: its id; it is underway. */
	protected String underwayWaybill(String driverId) throws Exception {
		String id = publishedWaybill("");
		// The bid returns the order id that the deal call then accepts.
		String order = party("bid", "waybillId=" + id + "&driverId=" + driverId).getString("id");
		apiPost("shipper/waybill/" + id + "/deal?orderId=" + order, "");
		party("load", "waybillId=" + id);
		return id;
	}

	/** Stores a file on the server as an upload does (POST file); returns the name it is kept under (GET file/name). */
	protected String upload(String fileName, byte[] bytes) throws Exception {
		HttpURLConnection c = open("file?filename=" + fileName, "POST");
		c.setRequestProperty("Content-Type", "application/octet-stream");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(bytes);
		}
		String name = read(c);
		assertEquals("upload: " + name, 200, c.getResponseCode());
		return name;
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
		// Replies of 400 and above are read from the error stream, so read does not throw on them
		// and callers can assert on both code and text.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(out);
		return out.toString("UTF-8");
	}

	/** Draws the activity's window into target/screens/name.png (needs @GraphicsMode NATIVE). */
	protected static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Math.max(1, ...) because createBitmap rejects a zero size, which a window not yet laid
		// out would have.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

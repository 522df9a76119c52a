/*
 * Collects static helpers shared across the app. Most state lives in one private SharedPreferences
 * file. The account profile and the last location are also cached in static fields; they are
 * restored lazily from that file and written back by their setters, all under the Utility class
 * lock. judgeStatusCode reacts to a 401 reply by dropping the stored password and opening the
 * login page at most once every three seconds. Area names come from lookup tables held by
 * MyApplication, which stay null until loading finishes, and lookups give "" until then. The
 * remaining methods are independent conversions for views, bitmaps, plates and signed weather
 * URLs.
 */
package com.lornera.wuliubao.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.lornera.wuliubao.domain.AreaCodeParserBean;
import com.lornera.wuliubao.domain.AreaCodeParserBean.ProvinceParserBean;
import com.lornera.wuliubao.domain.AreaCodeParserBean.ProvinceParserBean.CityParserBean;
import com.lornera.wuliubao.domain.UserInfoParserBean;
import com.lornera.wuliubao.view.activity.LoginActivity;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * App-wide helpers: the light DB (one SharedPreferences file "wuliubao"), the cached account and
 * location, status handling, area names, bitmaps and small view helpers.
 */
public class Utility {
	private static final String TAG = Utility.class.getSimpleName();

	/** The one SharedPreferences file; the session cookie (SP_MAIN_COOKIE) lives here too. */
	public static final String LIGHT_DB_NAME = "wuliubao";
	/**
	 * Light DB key that holds the profile as Gson JSON.
	 */
	private static final String SP_MAIN_ACCOUNT_INFO = "SP_MAIN_ACCOUNT_INFO";

	// 中国气象局 SmartWeather 接口的鉴权信息
	private static final String WEATHER_APP_ID = "YOUR_WEATHER_APPID";
	/**
	 * Used only as the HMAC-SHA1 key in getWeatherHttpUrl; it never appears in the URL itself.
	 */
	private static final String WEATHER_PRIVATE_KEY = "YOUR_WEATHER_PRIVATE_KEY";

	/**
	 * Matches one province character, one letter, four or five letters or digits, then a final
	 * letter, digit or special suffix character. A plate is therefore seven or eight characters
	 * long, and Latin letters match in either case.
	 */
	private static final Pattern CAR_NUMBER = Pattern.compile(
			"^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领][A-Za-z][A-Za-z0-9]{4,5}[A-Za-z0-9挂学警港澳]$");

	/**
	 * Read and written only inside methods that lock Utility.class.
	 */
	private static UserInfoParserBean accountInfo;
	private static BDLocation currentLocation;
	/**
	 * Time of the last login page opened by judgeStatusCode; because it starts at 0, the first 401
	 * always opens the page.
	 */
	private static long lastLoginPageTime;

	public static boolean isNotNull(String str) {
		// A blank string such as " " counts as not null; only null and "" count as null.
		return str != null && str.length() > 0;
	}

	public static boolean isNull(String str) {
		return !isNotNull(str);
	}

	// ---------------- 轻量数据库 ----------------

	private static SharedPreferences getLightDB(Context context) {
		return context.getSharedPreferences(LIGHT_DB_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns "" when the key is not stored.
	 */
	public static String getStringFromLightDB(Context context, String key) {
		// Callers such as getCurrentLocation rely on the "" default to split the value without a
		// null check.
		return getLightDB(context).getString(key, "");
	}

	public static void saveStringToLightDB(Context context, String key, String value) {
		// commit writes to disk on the calling thread, and its boolean result is not checked.
		getLightDB(context).edit().putString(key, value).commit();
	}

	public static void removeValueFromLightDB(Context context, String key) {
		getLightDB(context).edit().remove(key).commit();
	}

	public static boolean getBooleanFromLightDB(Context context, String key, boolean defValue) {
		return getLightDB(context).getBoolean(key, defValue);
	}

	public static void saveBooleanToLightDB(Context context, String key, boolean value) {
		getLightDB(context).edit().putBoolean(key, value).commit();
	}

	public static int getIntFromLightDB(Context context, String key, int defValue) {
		return getLightDB(context).getInt(key, defValue);
	}

	public static void saveIntToLightDB(Context context, String key, int value) {
		getLightDB(context).edit().putInt(key, value).commit();
	}

	// ---------------- 账户与位置 ----------------

	/**
	 * The cached profile, restored from the light DB after a restart; null when none is stored.
	 * The same instance is returned until setAccountInfo is called again.
	 */
	public static synchronized UserInfoParserBean getAccountInfo(Context context) {
		// Loads only while the cache is null. Stored JSON that fails to parse is logged and leaves
		// the cache null, so it is parsed again on the next call.
		if (accountInfo == null) {
			String json = getStringFromLightDB(context, SP_MAIN_ACCOUNT_INFO);
			if (isNotNull(json)) {
				try {
					accountInfo = new Gson().fromJson(json, UserInfoParserBean.class);
				} catch (Exception e) {
					Log.e(TAG, "bad account info", e);
				}
			}
		}
		return accountInfo;
	}

	/**
	 * Caches and stores the profile; null clears it.
	 */
	public static synchronized void setAccountInfo(Context context, UserInfoParserBean info) {
		// Both steps run under the class lock, so a concurrent getAccountInfo cannot reload the
		// old JSON between them.
		accountInfo = info;
		if (info == null) {
			removeValueFromLightDB(context, SP_MAIN_ACCOUNT_INFO);
		} else {
			saveStringToLightDB(context, SP_MAIN_ACCOUNT_INFO, new Gson().toJson(info));
		}
	}

	/**
	 * The last location fix (bd09ll), kept in memory and as "lat,lng" in the light DB; null
	 * before the first fix.
	 */
	public static synchronized BDLocation getCurrentLocation(Context context) {
		if (currentLocation == null) {
			String value = getStringFromLightDB(context, ComParams.SP_MAIN_CURRENT_LOCATION);
			// An empty or missing value splits into one element, so anything other than exactly
			// "lat,lng" leaves the location null. For example, "23.1,113.3" restores latitude 23.1
			// and longitude 113.3.
			String[] parts = value.split(",");
			if (parts.length == 2) {
				try {
					BDLocation location = new BDLocation();
					location.setLatitude(Double.parseDouble(parts[0]));
					location.setLongitude(Double.parseDouble(parts[1]));
					// Assigned only after both numbers parse, so a bad value never leaves a
					// half-filled fix in the cache.
					currentLocation = location;
				} catch (NumberFormatException e) {
					Log.e(TAG, "bad location " + value, e);
				}
			}
		}
		return currentLocation;
	}

	public static synchronized void setCurrentLocation(Context context, BDLocation location) {
		currentLocation = location;
		if (location == null) {
			removeValueFromLightDB(context, ComParams.SP_MAIN_CURRENT_LOCATION);
		} else {
			// Only latitude and longitude are stored, so a fix restored after a restart carries no
			// other fields of the original.
			saveStringToLightDB(context, ComParams.SP_MAIN_CURRENT_LOCATION,
					location.getLatitude() + "," + location.getLongitude());
		}
	}

	// ---------------- 状态码 ----------------

	/**
	 * Handles a failed reply. Returns true when the user has been told here (401: the session is
	 * gone, so the saved password is dropped and the login page opens); false lets the caller show
	 * its own message.
	 */
	public static boolean judgeStatusCode(Context context, int statusCode, String message) {
		// Only 401 is handled; every other code, including other 4xx and 5xx codes, returns false
		// with nothing done.
		if (statusCode != 401) {
			return false;
		}
		// The application context outlives the caller, so the posted task holds no activity;
		// starting an activity from it needs FLAG_ACTIVITY_NEW_TASK.
		final Context appContext = context.getApplicationContext();
		// The password is removed on every 401, even one that the throttle below swallows, so
		// showLoginPage also sees the user as logged out.
		removeValueFromLightDB(appContext, "SP_MAIN_PASSWORD");
		// Several requests may fail together; open the login page only once.
		long now = System.currentTimeMillis();
		synchronized (Utility.class) {
			// With 401s at 0, 1200 and 2900 ms, only the first opens the page; one at 3100 ms
			// opens it again. Swallowed calls still return true, so callers show nothing.
			if (now - lastLoginPageTime < 3000) {
				return true;
			}
			lastLoginPageTime = now;
		}
		// Posted to the main looper because the Toast and the activity start may be called from a
		// network thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(appContext, LoginActivity.class);
				// CLEAR_TASK empties the task, so Back from the login page does not return to
				// screens of the expired session.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				appContext.startActivity(intent);
			}
		});
		return true;
	}

	/**
	 * Opens the login page when no password is stored.
	 */
	public static void showLoginPage(Context context) {
		if (isNull(getStringFromLightDB(context, "SP_MAIN_PASSWORD"))) {
			Intent intent = new Intent(context, LoginActivity.class);
			// Starting an activity from a context that is not an activity needs a new task.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}

	// ---------------- 区域名称 ----------------

	/**
	 * Full name with province and city, e.g. "北京市朝阳区", "广东省广州市"; "" when unknown or
	 * while the area file is still loading.
	 */
	public static String getAreaStr(Context context, String areaCode) {
		Map<String, String> map = ((MyApplication) context.getApplicationContext()).areaCodeFullNameMap;
		// A null map means the area file is still loading; the lookup is skipped rather than
		// failing.
		String name = map == null || areaCode == null ? null : map.get(areaCode);
		return name == null ? "" : name;
	}

	/**
	 * The city of a code: the city name, or the province name for municipalities (city "市辖区"
	 * or "县") and for a province code.
	 */
	public static String getCity(Context context, String areaCode) {
		String[] names = getAreaNames(context, areaCode);
		return names == null ? "" : names[0];
	}

	/**
	 * City and district, e.g. "广州市天河区", "北京市朝阳区"; just the city for a city code.
	 */
	public static String getCityAndArea(Context context, String areaCode) {
		String[] names = getAreaNames(context, areaCode);
		return names == null ? "" : names[0] + names[1];
	}

	/**
	 * "from到to", with full names when full is true, else city names.
	 */
	public static String getFromToStr(Context context, String fromAreaCode, String toAreaCode, boolean full) {
		if (full) {
			return getAreaStr(context, fromAreaCode) + "到" + getAreaStr(context, toAreaCode);
		}
		return getCity(context, fromAreaCode) + "到" + getCity(context, toAreaCode);
	}

	/**
	 * {city, district} for a code ("" when the code is not a district), or null when unknown.
	 */
	private static String[] getAreaNames(Context context, String areaCode) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		Map<String, int[]> map = app.areaCodeMap;
		AreaCodeParserBean bean = app.areaCodeBean;
		// The index array gives positions along the tree: {province} for a province code,
		// {province, city} for a city code and {province, city, district} for a district code.
		int[] index = map == null || bean == null || areaCode == null ? null : map.get(areaCode);
		if (index == null) {
			return null;
		}
		ProvinceParserBean province = bean.getProvinces().get(index[0]);
		if (index.length == 1) {
			return new String[] { province.getName(), "" };
		}
		CityParserBean city = province.getCities().get(index[1]);
		String cityName = city.getName();
		// Municipalities list their districts under a placeholder city, so the province name
		// stands in; a district of a municipality therefore gives the province's name as its city.
		if ("市辖区".equals(cityName) || "县".equals(cityName)) {
			cityName = province.getName();
		}
		// Only a three-level index has a district; shorter ones leave it "", so getCityAndArea
		// returns just the city.
		String areaName = index.length > 2 ? city.getAreas().get(index[2]).getName() : "";
		return new String[] { cityName, areaName };
	}

	// ---------------- 尺寸与视图 ----------------

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// which gives 5 rather than 4.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Shows a list under the anchor, as wide as the anchor, and returns the showing window. The
	 * item listener is expected to dismiss it.
	 */
	public static PopupWindow showMenuAuto(Activity activity, View anchor, int xoff, int yoff,
			ListAdapter adapter, AdapterView.OnItemClickListener listener) {
		ListView listView = new ListView(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);
		listView.setBackgroundColor(0xffffffff);
		// Before layout the anchor's width is 0, so the list falls back to wrapping its content.
		int width = anchor.getWidth() > 0 ? anchor.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
		// The window is focusable, so it takes key events and Back closes it; with the background
		// and outside touch set below, a tap outside also closes it.
		PopupWindow popupWindow = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xffffffff));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(anchor, xoff, yoff);
		return popupWindow;
	}

	// ---------------- 电话、文件、配置 ----------------

	/**
	 * Opens the dialer with the number filled in.
	 */
	public static void callPhone(Context context, String phone) {
		if (isNull(phone)) {
			return;
		}
		// ACTION_DIAL only fills in the dialer and needs no call permission; the user still has to
		// press call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Deletes everything inside the folder and keeps the folder.
	 */
	public static void deleteFilesOfDir(String dirPath) {
		if (isNull(dirPath)) {
			return;
		}
		// listFiles gives null for a missing path or a plain file, and the call then ends quietly.
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Subfolders are emptied first because File.delete fails on a non-empty directory.
			// Each subfolder is then deleted too, unlike the top folder.
			if (file.isDirectory()) {
				deleteFilesOfDir(file.getPath());
			}
			if (!file.delete()) {
				Log.w(TAG, "cannot delete " + file);
			}
		}
	}

	/**
	 * An integer meta-data value of the application; 0 when absent or not a number.
	 */
	public static int getMetaData(Context context, String key) {
		try {
			// GET_META_DATA is needed for metaData to be filled at all.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			Object value = metaData == null ? null : metaData.get(key);
			// Numeric manifest values arrive as Integer. Other values are parsed from their text,
			// so "12" gives 12, while "1.5" or "abc" throws, is logged and gives 0.
			if (value instanceof Integer) {
				return (Integer) value;
			}
			if (value != null) {
				return Integer.parseInt(value.toString().trim());
			}
		} catch (Exception e) {
			Log.w(TAG, "no meta-data " + key, e);
		}
		return 0;
	}

	/**
	 * Chinese plate number, e.g. 京A12345 (new-energy plates have six characters after the letter).
	 */
	public static boolean isCarNumber(String number) {
		// Trims before matching, so " 京A12345 " passes; null gives false.
		return number != null && CAR_NUMBER.matcher(number.trim()).matches();
	}

	/**
	 * Signed forecast URL of the SmartWeather service for a weather city id (LocalCity); the body
	 * is WeatherBean JSON.
	 */
	public static String getWeatherHttpUrl(String cityCode) {
		// The timestamp is to the minute, in the device's default time zone, and it is both signed
		// and sent in the URL.
		String date = new SimpleDateFormat("yyyyMMddHHmm", Locale.CHINA).format(new Date());
		String base = "http://open.weather.com.cn/data/?areaid=" + cityCode + "&type=forecast_f&date=" + date;
		String key = "";
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(WEATHER_PRIVATE_KEY.getBytes("UTF-8"), "HmacSHA1"));
			// The signature covers the URL with the full app id, while the returned URL carries
			// only the first six characters of the id after appid=.
			byte[] sign = mac.doFinal((base + "&appid=" + WEATHER_APP_ID).getBytes("UTF-8"));
			// Base64 output can contain +, / and =, so it is URL-encoded before it goes into the
			// query. If signing throws, key stays "" and the URL is still returned without a
			// signature.
			key = URLEncoder.encode(Base64.encodeToString(sign, Base64.NO_WRAP), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "weather sign", e);
		}
		return base + "&appid=" + WEATHER_APP_ID.substring(0, 6) + "&key=" + key;
	}

	// ---------------- 坐标与图片 ----------------

	/**
	 * A track point as Baidu's COMMON converter takes it: the platform reports its track points in
	 * GCJ-02 already (see TrackHistoryBean), so the line gets the places its start and end markers get.
	 */
	public static LatLng gpsToBaidu(LatLng gps) {
		// Returns the argument itself; no conversion or copy is made.
		return gps;
	}

	/**
	 * The drawable (an arrow pointing up) turned to point from one screen point to the other.
	 */
	public static BitmapDrawable DrawableRoate(Drawable drawable, Point from, Point to) {
		Bitmap src = drawableToBitmap(drawable);
		// Screen y grows downward, so atan2(dx, -dy) gives the clockwise angle from straight up.
		// From (0, 0) toward (10, 0) the angle is 90, pointing right; toward (0, 10) it is 180,
		// pointing down.
		float degrees = (float) Math.toDegrees(Math.atan2(to.x - from.x, from.y - to.y));
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// At angles other than multiples of 90, the new bitmap grows to hold the turned image, so
		// its size changes with the angle.
		return new BitmapDrawable(Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true));
	}

	private static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned directly, not copied.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1, so at least 1 pixel is used on each side.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Scales the bitmap to size x size pixels.
	 */
	public static Bitmap changeBitmapSize(Bitmap bitmap, int size) {
		// Width and height are both set to size, so a non-square bitmap is stretched.
		return Bitmap.createScaledBitmap(bitmap, size, size, true);
	}

	/**
	 * The largest centred circle of the bitmap, transparent outside.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Paints an opaque circle first; SRC_IN then keeps the bitmap's pixels only where the
		// circle was drawn.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The longer side gets a negative offset to centre it: a 200×100 bitmap gives a 100×100
		// output drawn at (-50, 0).
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return output;
	}
}

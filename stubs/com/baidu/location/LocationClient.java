// Stands in for the Baidu location SDK's com.baidu.location.LocationClient (fixes come from Java system properties, not from a device).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports one fix on start() and one on each requestLocation() while started, to every registered
 * listener, on the main thread (posted, so it arrives after the call returns). The fix is read
 * when it is sent from the system properties "baidu.lat", "baidu.lng" (bd09ll degrees, default
 * 39.915, 116.404, Tiananmen in Beijing) and "baidu.province", "baidu.city", "baidu.district"
 * (default 北京市, 市辖区, 东城区, the names of the app's area file). The scan span does not
 * repeat fixes here.
 */
public class LocationClient {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	public LocationClient(Context context) {
		// The context is not needed: no service is bound.
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			this.option = option;
		}
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void start() {
		if (!started) {
			started = true;
			report();
		}
	}

	public void stop() {
		started = false;
	}

	/** 0 when a fix was requested, 1 when the client is not started (the SDK's codes). */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		report();
		return 0;
	}

	private void report() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation location = currentFix();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	/**
	 * The option's coordinate type and address setting are never read: every location carries the
	 * property values and the address names. The SDK converts to the requested coorType and fills
	 * the address names only after setIsNeedAddress(true).
	 */
	private BDLocation currentFix() {
		BDLocation location = new BDLocation();
		location.setLatitude(doubleProperty("baidu.lat", 39.915));
		location.setLongitude(doubleProperty("baidu.lng", 116.404));
		location.setProvince(System.getProperty("baidu.province", "北京市"));
		location.setCity(System.getProperty("baidu.city", "市辖区"));
		location.setDistrict(System.getProperty("baidu.district", "东城区"));
		return location;
	}

	private static double doubleProperty(String key, double def) {
		try {
			return Double.parseDouble(System.getProperty(key, String.valueOf(def)).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}

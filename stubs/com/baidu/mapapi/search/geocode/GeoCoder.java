// Stands in for the Baidu map SDK's com.baidu.mapapi.search.geocode.GeoCoder (reverse geocoding answered locally, without network).
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

/**
 * reverseGeoCode answers, posted to the main thread, with the point it was asked about and the
 * place names of the system properties "baidu.province", "baidu.city", "baidu.district" (default
 * 北京市, 市辖区, 东城区: the same setting as the stand-in LocationClient).
 */
public class GeoCoder {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** False (and no answer) for an option without a point, as in the SDK. */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (option == null || option.location == null) {
			return false;
		}
		final ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
		detail.province = System.getProperty("baidu.province", "北京市");
		detail.city = System.getProperty("baidu.city", "市辖区");
		detail.district = System.getProperty("baidu.district", "东城区");
		// A full name leaves out a city that only stands for "the districts of the province".
		String city = "市辖区".equals(detail.city) || "县".equals(detail.city) || detail.city.equals(detail.province)
				? "" : detail.city;
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(option.location,
				detail.province + city + detail.district, detail);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}
}

// Stands in for the Baidu map SDK's com.baidu.mapapi.utils.CoordinateConverter (GCJ-02 or WGS-84 to BD-09, computed locally).
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
	private static final double X_PI = 3.14159265358979324 * 3000.0 / 180.0;
	// Krasovsky 1940 ellipsoid, used by the GCJ-02 offset
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	public enum CoordType {
		/** GCJ-02 (the coordinates of Google China, Gaode, Tencent) */
		COMMON,
		/** WGS-84 (raw GPS) */
		GPS
	}

	private CoordType from = CoordType.COMMON;
	private LatLng coord;

	public CoordinateConverter from(CoordType type) {
		if (type != null) {
			from = type;
		}
		return this;
	}

	public CoordinateConverter coord(LatLng point) {
		coord = point;
		return this;
	}

	/** The last point given to coord() in BD-09; null when none was given. */
	public LatLng convert() {
		if (coord == null) {
			return null;
		}
		LatLng gcj = from == CoordType.GPS ? wgsToGcj(coord) : coord;
		return gcjToBd(gcj);
	}

	// The same formula as LocationUtil.gg2bd.
	private static LatLng gcjToBd(LatLng gg) {
		double x = gg.longitude, y = gg.latitude;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}

	private static LatLng wgsToGcj(LatLng wgs) {
		double lat = wgs.latitude, lng = wgs.longitude;
		// The offset applies only inside China.
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return wgs;
		}
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new LatLng(lat + dLat, lng + dLng);
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}

/*
 * A plain lat/lng holder. The primitives can never be null, so a caller that needs to detect a
 * missing position has to test for 0.
 */
package com.lornera.wuliubao.domain;

/**
 * A position as the server sends it ({"lat":..,"lng":..}, GCJ-02). Unset values read as 0.
 */
public class LocParserBean {
	private double lat;
	private double lng;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}

/*
 * Value holder for one looked-up place. It is built either with the four-argument constructor or
 * empty and then filled by setters; the no-argument form also lets a parser create it.
 */
package com.lornera.wuliubao.domain;

/**
 * A reverse-geocoded point: latitude, longitude, address and city.
 */
public class LocationSearchBean {
	private double lat;
	private double lng;
	private String address;
	private String city;

	public LocationSearchBean() {
	}

	/**
	 * Stores the four values exactly as given; a null address or city is kept, not replaced.
	 */
	public LocationSearchBean(double lat, double lng, String address, String city) {
		this.lat = lat;
		this.lng = lng;
		this.address = address;
		this.city = city;
	}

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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}

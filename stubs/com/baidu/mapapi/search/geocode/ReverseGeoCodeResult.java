// Stands in for the Baidu map SDK's com.baidu.mapapi.search.geocode.ReverseGeoCodeResult (the address found for a point).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeResult {
	private final LatLng location;
	private final String address;
	private final AddressComponent addressDetail;

	ReverseGeoCodeResult(LatLng location, String address, AddressComponent addressDetail) {
		this.location = location;
		this.address = address;
		this.addressDetail = addressDetail;
	}

	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	/**
	 * Only province, city and district are kept here; the SDK's AddressComponent also has street
	 * and streetNumber.
	 */
	public static class AddressComponent {
		public String province;
		public String city;
		public String district;
	}
}

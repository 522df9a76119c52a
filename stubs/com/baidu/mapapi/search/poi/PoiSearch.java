// Stands in for the Baidu map SDK's com.baidu.mapapi.search.poi.PoiSearch (the app only creates one; no search is made).
package com.baidu.mapapi.search.poi;

public class PoiSearch {

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}
}

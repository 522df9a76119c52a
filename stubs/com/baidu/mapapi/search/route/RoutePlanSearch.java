// Stands in for the Baidu map SDK's com.baidu.mapapi.search.route.RoutePlanSearch (the app only creates one; no search is made).
package com.baidu.mapapi.search.route;

public class RoutePlanSearch {

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}
}

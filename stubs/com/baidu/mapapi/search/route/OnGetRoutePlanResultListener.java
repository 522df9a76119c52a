// Stands in for the Baidu map SDK's com.baidu.mapapi.search.route.OnGetRoutePlanResultListener (RoutePlanSearch's result callbacks, v3.0 set).
package com.baidu.mapapi.search.route;

public interface OnGetRoutePlanResultListener {
	void onGetDrivingRouteResult(DrivingRouteResult result);

	void onGetTransitRouteResult(TransitRouteResult result);

	void onGetWalkingRouteResult(WalkingRouteResult result);
}

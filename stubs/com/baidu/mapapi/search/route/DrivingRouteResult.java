// Stands in for the Baidu map SDK's com.baidu.mapapi.search.route.DrivingRouteResult (the result of a driving route search; the app only names the type).
package com.baidu.mapapi.search.route;

public class DrivingRouteResult {
}

// Stands in for the Baidu map SDK's com.baidu.mapapi.search.route.WalkingRouteResult (the result of a walking route search; the app only names the type).
package com.baidu.mapapi.search.route;

public class WalkingRouteResult {
}

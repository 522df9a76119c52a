// Stands in for the Baidu map SDK's com.baidu.mapapi.search.route.DrivingRouteLine (one driving route; the app only names the type).
package com.baidu.mapapi.search.route;

public class DrivingRouteLine {
}

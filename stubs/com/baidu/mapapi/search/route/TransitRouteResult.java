// Stands in for the Baidu map SDK's com.baidu.mapapi.search.route.TransitRouteResult (the result of a transit route search; the app only names the type).
package com.baidu.mapapi.search.route;

public class TransitRouteResult {
}

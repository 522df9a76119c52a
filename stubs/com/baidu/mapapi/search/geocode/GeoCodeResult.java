// Stands in for the Baidu map SDK's com.baidu.mapapi.search.geocode.GeoCodeResult (the result of a forward geocode; the app only names the type).
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}

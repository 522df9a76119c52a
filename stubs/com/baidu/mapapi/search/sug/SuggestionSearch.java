// Stands in for the Baidu map SDK's com.baidu.mapapi.search.sug.SuggestionSearch (the app only creates one; no search is made).
package com.baidu.mapapi.search.sug;

public class SuggestionSearch {

	private SuggestionSearch() {
	}

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}
}

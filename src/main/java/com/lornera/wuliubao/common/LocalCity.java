/*
 * Maps a few city names to the ids that getWeatherHttpUrl expects, using a fixed table filled once
 * when the class loads.
 */
package com.lornera.wuliubao.common;

import java.util.HashMap;
import java.util.Map;

/**
 * City names to weather city ids (中国天气网 areaid) for Utility.getWeatherHttpUrl.
 */
public class LocalCity {
	/**
	 * Keys are bare names without a trailing 市, and the table is never changed after the static
	 * block.
	 */
	private static final Map<String, String> CITY_IDS = new HashMap<String, String>();

	static {
		CITY_IDS.put("北京", "101010100");
		CITY_IDS.put("上海", "101020100");
		CITY_IDS.put("天津", "101030100");
		CITY_IDS.put("重庆", "101040100");
		CITY_IDS.put("石家庄", "101090101");
		CITY_IDS.put("广州", "101280101");
		CITY_IDS.put("深圳", "101280601");
	}

	/**
	 * The id of a city given as Baidu names it ("广州市" or "广州"); "" when unknown.
	 */
	public static String getCityIdByName(String cityName) {
		if (cityName == null) {
			return "";
		}
		String name = cityName.trim();
		// After trimming, only one trailing 市 is stripped, so " 广州市 " becomes 广州 and is found; a
		// name not in the table, or an empty one, gives "".
		if (name.endsWith("市")) {
			name = name.substring(0, name.length() - 1);
		}
		String id = CITY_IDS.get(name);
		return id == null ? "" : id;
	}
}

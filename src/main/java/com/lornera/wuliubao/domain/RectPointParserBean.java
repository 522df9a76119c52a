/*
 * Holds one map point: two string ids, a type string and a coordinate array, all left null when
 * the reply omits them.
 */
package com.lornera.wuliubao.domain;

/**
 * A vehicle position on the map; location is [lat, lng] (GCJ-02), type is "gps" or another source.
 */
public class RectPointParserBean {
	private String id;
	private String dbId;
	private String type;
	/**
	 * Check that the array is non-null and has at least two entries before reading index 0 and 1.
	 */
	private double[] location;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double[] getLocation() {
		return location;
	}

	public void setLocation(double[] location) {
		this.location = location;
	}
}

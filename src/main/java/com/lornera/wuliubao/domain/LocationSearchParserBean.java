/*
 * Wraps a position reply: a nested LocParserBean plus a time value. Callers must null-check latlng
 * before reading lat or lng.
 */
package com.lornera.wuliubao.domain;

/**
 * Reply of favor/driver/{id}/location: {"latlng":{"lat","lng"},"time"}. An empty reply leaves
 * latlng null.
 */
public class LocationSearchParserBean {
	private LocParserBean latlng;
	/**
	 * Reads 0 when the reply has no time.
	 */
	private long time;

	public LocParserBean getLatlng() {
		return latlng;
	}

	public void setLatlng(LocParserBean latlng) {
		this.latlng = latlng;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}

/*
 * Flat holder for one waybill list row: id, state and the two area codes as strings, plus a time
 * value. Absent strings stay null.
 */
package com.lornera.wuliubao.domain;

/**
 * One row of shipper/waybill; time is in epoch milliseconds.
 */
public class OrderListParserBean {
	private String id;
	private String state;
	/**
	 * A long, because epoch milliseconds overflow an int; it stays 0 when the reply has no time.
	 */
	private long time;
	private String fromAreaCode;
	private String toAreaCode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getFromAreaCode() {
		return fromAreaCode;
	}

	public void setFromAreaCode(String fromAreaCode) {
		this.fromAreaCode = fromAreaCode;
	}

	public String getToAreaCode() {
		return toAreaCode;
	}

	public void setToAreaCode(String toAreaCode) {
		this.toAreaCode = toAreaCode;
	}
}

/*
 * Carries the answer to a driver check as two flags and two strings. Strings absent from the reply
 * stay null.
 */
package com.lornera.wuliubao.domain;

/**
 * Reply of favor/driver/invitation/check.
 */
public class CheckCarParserBean {
	/**
	 * A primitive, so a missing value cannot be told apart from false; the same holds for
	 * linkable.
	 */
	private boolean exist;
	private boolean linkable;
	private String driverId;
	private String reason;

	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	public boolean isLinkable() {
		return linkable;
	}

	public void setLinkable(boolean linkable) {
		this.linkable = linkable;
	}

	public String getDriverId() {
		return driverId;
	}

	public void setDriverId(String driverId) {
		this.driverId = driverId;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}

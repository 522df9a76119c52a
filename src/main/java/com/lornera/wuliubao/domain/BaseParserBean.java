/*
 * Holds two string fields, message and taken, each with a plain getter and setter and no checks.
 */
package com.lornera.wuliubao.domain;

public class BaseParserBean {
	private String message;
	private String taken;
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTaken() {
		return taken;
	}

	public void setTaken(String taken) {
		this.taken = taken;
	}
}

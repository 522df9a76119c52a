/*
 * Holds one followed address as plain strings filled in by the parser. Any field the reply lacks
 * stays null, so callers check areaCode and detail before use.
 */
package com.lornera.wuliubao.domain;

/**
 * A followed city (shipper/address).
 */
public class AddressParserBean {
	private String id;
	private String areaCode;
	private String detail;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}

/*
 * Pairs an id with a counter. num is a primitive, so a missing count reads as 0.
 */
package com.lornera.wuliubao.domain;

/**
 * One notice counter: the waybill id and its count.
 */
public class NoticeItemParserBean {
	private String id;
	private int num;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}

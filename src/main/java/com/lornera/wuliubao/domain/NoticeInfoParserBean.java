/*
 * Wraps a list of NoticeItemParserBean under the field data; it stays null until set.
 */
package com.lornera.wuliubao.domain;

import java.util.List;

public class NoticeInfoParserBean {

	private List<NoticeItemParserBean> data;

	public List<NoticeItemParserBean> getData() {
		return data;
	}

	public void setData(List<NoticeItemParserBean> data) {
		this.data = data;
	}

}

// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.domain;

import android.content.Context;

import java.util.Map;

/**
 * One request for ServerDataManager. requestUrl is relative to the host url and may already
 * carry a query string. httpType says how requestDataMap travels (see ServerDataManager).
 */
public class RequestBean {

	private Context context;
	private String requestUrl;
	private boolean needEncrypting;
	private int httpType;
	private Class<?> parseClass;
	private Map<String, Object> requestDataMap;
	private String requestJson;
	private boolean needSetCookie;
	private boolean doGZip;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public boolean isNeedEncrypting() {
		return needEncrypting;
	}

	/** Kept for the callers; every caller passes false and nothing is encrypted. */
	public void setNeedEncrypting(boolean needEncrypting) {
		this.needEncrypting = needEncrypting;
	}

	public int getHttpType() {
		return httpType;
	}

	public void setHttpType(int httpType) {
		this.httpType = httpType;
	}

	public Class<?> getParseClass() {
		return parseClass;
	}

	public void setParseClass(Class<?> parseClass) {
		this.parseClass = parseClass;
	}

	public Map<String, Object> getRequestDataMap() {
		return requestDataMap;
	}

	public void setRequestDataMap(Map<String, Object> requestDataMap) {
		this.requestDataMap = requestDataMap;
	}

	public String getRequestJson() {
		return requestJson;
	}

	public void setRequestJson(String requestJson) {
		this.requestJson = requestJson;
	}

	public boolean isNeedSetCookie() {
		return needSetCookie;
	}

	public void setNeedSetCookie(boolean needSetCookie) {
		this.needSetCookie = needSetCookie;
	}

	public boolean isDoGZip() {
		return doGZip;
	}

	public void setDoGZip(boolean doGZip) {
		this.doGZip = doGZip;
	}
}

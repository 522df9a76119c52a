/*
 * Holds the reply that UpdateManager reads. UpdateManager trims version and appUrl and treats an
 * empty value in either as no update, and needUpdate decides whether its dialogs can be dismissed.
 */
package com.lornera.wuliubao.domain;

/**
 * Reply of version/shipperApp: version is the latest version (code or name,
 * as text), needUpdate says the update is required, appUrl is the package to download.
 */
public class UpdateParserBean {
	private String version;
	private String description;
	/**
	 * A primitive, so a reply without the flag reads as false and the update stays optional.
	 */
	private boolean needUpdate;
	private String appType;
	private String appUrl;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}
}

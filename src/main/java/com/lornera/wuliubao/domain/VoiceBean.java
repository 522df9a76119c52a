/*
 * Describes a voice item by name, with two flags: needPrefix and isLocal.
 */
package com.lornera.wuliubao.domain;

public class VoiceBean {
	private boolean needPrefix = false;
	private boolean isLocal = false;
	private String voiceName;
	
	/**
	 * With no no-argument constructor, needPrefix must always be given; this form leaves voiceName
	 * null and isLocal false.
	 */
	public VoiceBean(boolean needPrefix) {
		this.needPrefix = needPrefix;
	}
	public VoiceBean(boolean needPrefix, String voiceName) {
		this.needPrefix = needPrefix;
		this.voiceName = voiceName;
	}

	/**
	 * Only this constructor or setLocal can make isLocal true.
	 */
	public VoiceBean(boolean needPrefix, boolean isLocal, String voiceName) {
		this.needPrefix = needPrefix;
		this.isLocal = isLocal;
		this.voiceName = voiceName;
	}
	
	public boolean isNeedPrefix() {
		return needPrefix;
	}
	public void setNeedPrefix(boolean needPrefix) {
		this.needPrefix = needPrefix;
	}
	public boolean isLocal() {
		return isLocal;
	}
	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}
	public String getVoiceName() {
		return voiceName;
	}
	public void setVoiceName(String voiceName) {
		this.voiceName = voiceName;
	}
	
	
}

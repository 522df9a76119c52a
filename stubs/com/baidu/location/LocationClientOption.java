// Stands in for the Baidu location SDK's com.baidu.location.LocationClientOption (the settings of a LocationClient).
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	/**
	 * Stored only: this stub's LocationClient reads none of these settings, while the SDK applies
	 * each of them.
	 */
	private LocationMode locationMode = LocationMode.Hight_Accuracy;
	private String coorType = "gcj02";
	private int scanSpan = 0;
	private boolean isNeedAddress = false;

	public LocationClientOption() {
	}

	public void setLocationMode(LocationMode mode) {
		this.locationMode = mode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Interval between fixes in ms. This stand-in reports only on start() and requestLocation(). */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

}

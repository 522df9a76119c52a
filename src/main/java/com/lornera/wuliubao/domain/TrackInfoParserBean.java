/*
 * Holds the text shown for one vehicle marker: plate, model, length, driver name and phone. All
 * are strings that stay null when the reply omits them, so display code has to put something in
 * place of a null.
 */
package com.lornera.wuliubao.domain;

/**
 * Vehicle shown for a map marker (track, favor/driver/map/vehicle).
 */
public class TrackInfoParserBean {
	private String plateNumber;
	private String model;
	/**
	 * Text, not a number; keep it as sent or parse it before comparing.
	 */
	private String length;
	private String driverName;
	private String driverPhone;

	public String getPlateNumber() {
		return plateNumber;
	}

	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverPhone() {
		return driverPhone;
	}

	public void setDriverPhone(String driverPhone) {
		this.driverPhone = driverPhone;
	}
}

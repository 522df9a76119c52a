/*
 * Plain holder for one fleet-driver row or one invitation row, filled by the JSON parser field by
 * field. Every value, including length and state, is kept as the string the server sent, so any
 * numeric use needs parsing first. Fields absent from the reply stay null.
 */
package com.lornera.wuliubao.domain;

/**
 * A fleet driver (favor/driver, favoriteVehicle) or an invitation (favor/driver/invitation); the photo names are set on invitations only.
 */
public class FavoriteCarParserBean {
	private String id;
	private String plateNumber;
	private String driverName;
	private String driverPhone;
	private String model;
	/**
	 * Text, not a number: parse it before comparing lengths, and handle a null or non-numeric
	 * value.
	 */
	private String length;
	private String source;
	/**
	 * A raw string; compare it with equals against the server's values, which may be null.
	 */
	private String state;
	private String reason;
	/**
	 * This and the next two photo fields stay null on fleet rows, so any code that shows or
	 * uploads them must check each one first.
	 */
	private String drivingLicense;
	private String vehicleLicense;
	private String vehiclePicture;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPlateNumber() {
		return plateNumber;
	}

	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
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

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getDrivingLicense() {
		return drivingLicense;
	}

	public void setDrivingLicense(String drivingLicense) {
		this.drivingLicense = drivingLicense;
	}

	public String getVehicleLicense() {
		return vehicleLicense;
	}

	public void setVehicleLicense(String vehicleLicense) {
		this.vehicleLicense = vehicleLicense;
	}

	public String getVehiclePicture() {
		return vehiclePicture;
	}

	public void setVehiclePicture(String vehiclePicture) {
		this.vehiclePicture = vehiclePicture;
	}
}

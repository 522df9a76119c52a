/*
 * Flat record of one vehicle: identifiers, plate, model, driver phone, size and load, plus three
 * flags. Every accessor only stores or returns its field, with no validation.
 */
package com.lornera.wuliubao.domain;

public class VehicleParserBean {
	private String id;
	private String plateNumber;
	private String model;
	private String driverPhone;
	/**
	 * Length is a double while load is a String; nothing in this class converts between them or
	 * checks their ranges.
	 */
	private double length;
	private String load;
	private String vehicleOwnerId;
	/**
	 * The three boolean flags stay false until a setter or parser sets them; their getters use the
	 * is prefix.
	 */
	private boolean approved;
	private boolean dipperPowered;
	private boolean contacted;
	
	
	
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
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getDriverPhone() {
		return driverPhone;
	}
	public void setDriverPhone(String driverPhone) {
		this.driverPhone = driverPhone;
	}
	public double getLength() {
		return length;
	}
	public void setLength(double length) {
		this.length = length;
	}
	public String getLoad() {
		return load;
	}
	public void setLoad(String load) {
		this.load = load;
	}
	public String getVehicleOwnerId() {
		return vehicleOwnerId;
	}
	public void setVehicleOwnerId(String vehicleOwnerId) {
		this.vehicleOwnerId = vehicleOwnerId;
	}
	public boolean isApproved() {
		return approved;
	}
	public void setApproved(boolean approved) {
		this.approved = approved;
	}
	public boolean isDipperPowered() {
		return dipperPowered;
	}
	public void setDipperPowered(boolean dipperPowered) {
		this.dipperPowered = dipperPowered;
	}
	public boolean isContacted() {
		return contacted;
	}
	public void setContacted(boolean contacted) {
		this.contacted = contacted;
	}
}

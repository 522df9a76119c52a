/*
 * Holds one waybill: identity and type, shipper and consignor, route endpoints, vehicle needs,
 * cargo size, pricing figures, and a set of timestamps and status values. Two non-static inner
 * classes model the route endpoints and the consignor, so creating them needs a WaybillParserBean
 * instance. Every method is a plain accessor without checks, so unset object fields stay null and
 * numeric ones stay zero.
 */
package com.lornera.wuliubao.domain;

public class WaybillParserBean {
	private String id;
	private String type;
	/**
	 * Time fields use mixed types: dealTime, signReceivedTime, signInTime and shipperConfirmTime
	 * are Strings, while publishTime, deliveryTime and approvedTime are longs, so callers must
	 * handle each field in its own type.
	 */
	private String dealTime;
	private String shipperId;
	private long publishTime;
	private String vehicleModel;
	/**
	 * vehicleLength and volume are Strings but weight is a double, so only weight can be used in
	 * arithmetic without parsing.
	 */
	private String vehicleLength;
	private double weight;
	private String volume;
	private long deliveryTime;
	/**
	 * bid, priceLow and minBid are ints, so none of them can hold a fractional amount.
	 */
	private int bid;
	/**
	 * from and to use the inner AreaParserBean below, which holds areaCode and detail, not the
	 * code-and-name type of the same simple name in AreaCodeParserBean.
	 */
	private AreaParserBean from;
	private AreaParserBean to;
	private String pricingMode;
	private String dealOrderId;
	private String audioRecordFileName;
	private String review;
	private String signReceivedTime;
	/**
	 * isDeleted and isSpecific keep the is prefix on the field itself, so their accessors are
	 * isDeleted/setDeleted and isSpecific/setSpecific.
	 */
	private boolean isDeleted;
	private long approvedTime;
	private String signInTime;
	/**
	 * closed is a String rather than a boolean, and this class does not interpret its value.
	 */
	private String closed;
	private String closeReason;
	/**
	 * shipper holds a nested user object next to the plain shipperId string, and nothing here
	 * keeps the two consistent.
	 */
	private UserInfoParserBean shipper;
	private int priceLow;
	private String shipperConfirmTime;
	private ConsignorParserBean consignor;
	private boolean isSpecific;
	/**
	 * minBid sits beside bid and priceLow, and this class enforces no ordering among them.
	 */
	private int minBid;
	
	
	
	public boolean isSpecific() {
		return isSpecific;
	}

	public void setSpecific(boolean isSpecific) {
		this.isSpecific = isSpecific;
	}

	public String getSignReceivedTime() {
		return signReceivedTime;
	}

	public void setSignReceivedTime(String signReceivedTime) {
		this.signReceivedTime = signReceivedTime;
	}

	public String getDealTime() {
		return dealTime;
	}

	public void setDealTime(String dealTime) {
		this.dealTime = dealTime;
	}

	public int getMinBid() {
		return minBid;
	}

	public void setMinBid(int minBid) {
		this.minBid = minBid;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getShipperId() {
		return shipperId;
	}
	public void setShipperId(String shipperId) {
		this.shipperId = shipperId;
	}
	public long getPublishTime() {
		return publishTime;
	}
	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime;
	}
	public String getVehicleModel() {
		return vehicleModel;
	}
	public void setVehicleModel(String vehicleModel) {
		this.vehicleModel = vehicleModel;
	}
	public String getVehicleLength() {
		return vehicleLength;
	}
	public void setVehicleLength(String vehicleLength) {
		this.vehicleLength = vehicleLength;
	}
	public double getWeight() {
		return weight;
	}
	public void setWeight(double weight) {
		this.weight = weight;
	}
	public String getVolume() {
		return volume;
	}
	public void setVolume(String volume) {
		this.volume = volume;
	}
	public long getDeliveryTime() {
		return deliveryTime;
	}
	public void setDeliveryTime(long deliveryTime) {
		this.deliveryTime = deliveryTime;
	}
	public int getBid() {
		return bid;
	}
	public void setBid(int bid) {
		this.bid = bid;
	}
	public AreaParserBean getFrom() {
		return from;
	}
	public void setFrom(AreaParserBean from) {
		this.from = from;
	}
	public AreaParserBean getTo() {
		return to;
	}
	public void setTo(AreaParserBean to) {
		this.to = to;
	}
	public String getPricingMode() {
		return pricingMode;
	}
	public void setPricingMode(String pricingMode) {
		this.pricingMode = pricingMode;
	}
	public String getDealOrderId() {
		return dealOrderId;
	}
	public void setDealOrderId(String dealOrderId) {
		this.dealOrderId = dealOrderId;
	}

	public String getAudioRecordFileName() {
		return audioRecordFileName;
	}

	public void setAudioRecordFileName(String audioRecordFileName) {
		this.audioRecordFileName = audioRecordFileName;
	}

	public String getReview() {
		return review;
	}

	public void setReview(String review) {
		this.review = review;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public long getApprovedTime() {
		return approvedTime;
	}

	public void setApprovedTime(long approvedTime) {
		this.approvedTime = approvedTime;
	}

	public String getSignInTime() {
		return signInTime;
	}

	public void setSignInTime(String signInTime) {
		this.signInTime = signInTime;
	}
	
	

	public String getClosed() {
		return closed;
	}

	public void setClosed(String closed) {
		this.closed = closed;
	}

	public String getCloseReason() {
		return closeReason;
	}

	public void setCloseReason(String closeReason) {
		this.closeReason = closeReason;
	}

	public UserInfoParserBean getShipper() {
		return shipper;
	}

	public void setShipper(UserInfoParserBean shipper) {
		this.shipper = shipper;
	}

	public int getPriceLow() {
		return priceLow;
	}

	public void setPriceLow(int priceLow) {
		this.priceLow = priceLow;
	}
	
	

	public String getShipperConfirmTime() {
		return shipperConfirmTime;
	}

	public void setShipperConfirmTime(String shipperConfirmTime) {
		this.shipperConfirmTime = shipperConfirmTime;
	}

	public ConsignorParserBean getConsignor() {
		return consignor;
	}

	public void setConsignor(ConsignorParserBean consignor) {
		this.consignor = consignor;
	}

	/**
	 * Route endpoint: an area code plus a free-text detail string. Code that also uses
	 * AreaCodeParserBean must qualify the name to pick this type.
	 */
	public class AreaParserBean {
		private String areaCode;
		private String detail;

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
	
	/**
	 * Consignor contact: a name and a phone string, both null until set.
	 */
	public class ConsignorParserBean {
		private String name;
		private String phone;
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getPhone() {
			return phone;
		}
		
		public void setPhone(String phone) {
			this.phone = phone;
		}
	}
}

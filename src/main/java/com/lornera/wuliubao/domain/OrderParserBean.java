/*
 * Holds one bid on a waybill together with the bidding owner, which is parsed as a nested
 * VehicleOwnerParserBean that in turn nests the vehicle. The owner type is public and static,
 * which lets OrderQiangParserBean extend it outside this file.
 */
package com.lornera.wuliubao.domain;

/**
 * A driver's order (bid) on a waybill; price 0 or less means negotiable, a non-empty review means
 * the shipper has rated it.
 */
public class OrderParserBean {
	private String id;
	private String waybillId;
	/**
	 * An int, so a bid with no price reads as 0 and falls into the negotiable range.
	 */
	private int price;
	/**
	 * Null and empty both count as not yet rated, so test for both.
	 */
	private String review;
	/**
	 * Null when the reply has no owner object; check before reading nested fields.
	 */
	private VehicleOwnerParserBean vehicleOwner;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWaybillId() {
		return waybillId;
	}

	public void setWaybillId(String waybillId) {
		this.waybillId = waybillId;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getReview() {
		return review;
	}

	public void setReview(String review) {
		this.review = review;
	}

	public VehicleOwnerParserBean getVehicleOwner() {
		return vehicleOwner;
	}

	public void setVehicleOwner(VehicleOwnerParserBean vehicleOwner) {
		this.vehicleOwner = vehicleOwner;
	}

	/**
	 * The driver (vehicle owner) and the vehicle.
	 */
	public static class VehicleOwnerParserBean {
		private String id;
		private String realName;
		private String phone;
		private String avatar;
		/**
		 * A primitive boolean, so a missing value reads as false, unlike the three-state Boolean
		 * in UserInfoParserBean.
		 */
		private boolean approved;
		/**
		 * Reads 0 when absent.
		 */
		private int favorableCount;
		/**
		 * Null when the reply carries no vehicle object for this owner.
		 */
		private VehicleParserBean vehicle;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getRealName() {
			return realName;
		}

		public void setRealName(String realName) {
			this.realName = realName;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getAvatar() {
			return avatar;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public boolean isApproved() {
			return approved;
		}

		public void setApproved(boolean approved) {
			this.approved = approved;
		}

		public int getFavorableCount() {
			return favorableCount;
		}

		public void setFavorableCount(int favorableCount) {
			this.favorableCount = favorableCount;
		}

		public VehicleParserBean getVehicle() {
			return vehicle;
		}

		public void setVehicle(VehicleParserBean vehicle) {
			this.vehicle = vehicle;
		}
	}
}

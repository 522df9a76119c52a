/*
 * Extends the owner type rather than OrderParserBean, so the owner's fields are inherited and the
 * bid's own waybillId and price are declared again here. Because a row keeps the owner in one of
 * two places, a reader must look at vehicleOwner and, when it is null, at the inherited fields.
 */
package com.lornera.wuliubao.domain;

/**
 * A row of the waybill's driver list: a bid (shipper/waybill/{id}/order, owner in vehicleOwner)
 * or a recommended owner (…/recommand, owner fields at the top level). recommend is set by the
 * app after parsing.
 */
public class OrderQiangParserBean extends OrderParserBean.VehicleOwnerParserBean {
	private String waybillId;
	private int price;
	private OrderParserBean.VehicleOwnerParserBean vehicleOwner;
	/**
	 * A primitive, so every parsed row starts as false until it is set.
	 */
	private boolean recommend;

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

	public OrderParserBean.VehicleOwnerParserBean getVehicleOwner() {
		return vehicleOwner;
	}

	public void setVehicleOwner(OrderParserBean.VehicleOwnerParserBean vehicleOwner) {
		this.vehicleOwner = vehicleOwner;
	}

	public boolean isRecommend() {
		return recommend;
	}

	public void setRecommend(boolean recommend) {
		this.recommend = recommend;
	}
}

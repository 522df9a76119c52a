/*
 * Groups the parts of one order's detail: an int realTimePrice, a state string, and references to
 * a waybill, an order and a location. The accessors only store and return, so nested objects are
 * shared with whoever set them, and unset references stay null.
 */
package com.lornera.wuliubao.domain;

public class OrderDetailParserBean {
	private int realTimePrice;
	private String state;
	private WaybillParserBean waybill;
	private OrderParserBean order;
	private OrderLocationParserBean location;
	
	
	
	public int getRealTimePrice() {
		return realTimePrice;
	}

	public void setRealTimePrice(int realTimePrice) {
		this.realTimePrice = realTimePrice;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public WaybillParserBean getWaybill() {
		return waybill;
	}

	public void setWaybill(WaybillParserBean waybill) {
		this.waybill = waybill;
	}

	public OrderParserBean getOrder() {
		return order;
	}

	public void setOrder(OrderParserBean order) {
		this.order = order;
	}

	public OrderLocationParserBean getLocation() {
		return location;
	}

	public void setLocation(OrderLocationParserBean location) {
		this.location = location;
	}

	/**
	 * Non-static inner class pairing a LocParserBean position with a long time; creating it needs
	 * an enclosing OrderDetailParserBean instance.
	 */
	public class OrderLocationParserBean {
		private LocParserBean latlng;
		private long time;

		public LocParserBean getLatlng() {
			return latlng;
		}

		public void setLatlng(LocParserBean latlng) {
			this.latlng = latlng;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}
	}
}

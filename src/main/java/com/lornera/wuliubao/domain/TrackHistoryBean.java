/*
 * Wraps the list of track points. data stays null until setData is called, so an empty track may
 * be null rather than an empty list.
 */
package com.lornera.wuliubao.domain;

import java.util.List;

/**
 * A waybill's track, built by the app from the shipper/waybill/{id}/track array.
 */
public class TrackHistoryBean {
	private List<TrackHistory> data;

	public List<TrackHistory> getData() {
		return data;
	}

	public void setData(List<TrackHistory> data) {
		this.data = data;
	}

	/**
	 * One track point: lat/lng as text (GCJ-02), time "yyyy-MM-dd HH:mm:ss", speed in km/h.
	 */
	public static class TrackHistory {
		private String lat;
		private String lng;
		private String time;
		private String speed;

		public String getLat() {
			return lat;
		}

		public void setLat(String lat) {
			this.lat = lat;
		}

		public String getLng() {
			return lng;
		}

		public void setLng(String lng) {
			this.lng = lng;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getSpeed() {
			return speed;
		}

		public void setSpeed(String speed) {
			this.speed = speed;
		}
	}
}

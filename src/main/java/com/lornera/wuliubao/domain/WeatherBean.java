/*
 * Mirrors the nested forecast JSON with two wrapper levels, so reading one day takes
 * getF().getF1().get(i). Each step can be null when the reply lacks that level.
 */
package com.lornera.wuliubao.domain;

import java.util.List;

/**
 * Forecast reply of the weather service: {"f":{"f1":[{"fa","fb","fc","fd"}, ...]}}. fa/fb are the
 * day and night weather codes (keys of ComParams.weathers), fc/fd the day and night temperatures.
 */
public class WeatherBean {
	private WeatherInfo f;

	public WeatherInfo getF() {
		return f;
	}

	public void setF(WeatherInfo f) {
		this.f = f;
	}

	public static class WeatherInfo {
		/**
		 * Holds one entry per day, in the order the reply lists them. It may be null or shorter
		 * than expected, so check its size before indexing.
		 */
		private List<Weather> f1;

		public List<Weather> getF1() {
			return f1;
		}

		public void setF1(List<Weather> f1) {
			this.f1 = f1;
		}

		/**
		 * One day's forecast.
		 */
		public static class Weather {
			private String fa;
			private String fb;
			/**
			 * Temperatures are strings; parse them before any arithmetic and handle null.
			 */
			private String fc;
			private String fd;

			public String getFa() {
				return fa;
			}

			public void setFa(String fa) {
				this.fa = fa;
			}

			public String getFb() {
				return fb;
			}

			public void setFb(String fb) {
				this.fb = fb;
			}

			public String getFc() {
				return fc;
			}

			public void setFc(String fc) {
				this.fc = fc;
			}

			public String getFd() {
				return fd;
			}

			public void setFd(String fd) {
				this.fd = fd;
			}
		}
	}
}

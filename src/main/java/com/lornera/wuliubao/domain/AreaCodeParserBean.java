/*
 * Mirrors a three-level region tree: the root holds provinces, each province holds cities, and
 * each city holds areas, with every level inheriting a code and a name from AreaParserBean. The
 * nested types are non-static inner classes, so each instance can only be created through an
 * enclosing instance.
 */
package com.lornera.wuliubao.domain;

import java.util.List;

public class AreaCodeParserBean {
	private List<ProvinceParserBean> provinces;

	public List<ProvinceParserBean> getProvinces() {
		return provinces;
	}

	public void setProvinces(List<ProvinceParserBean> provinces) {
		this.provinces = provinces;
	}

	public class AreaParserBean {
		private String code;
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}
	}
	
	public class ProvinceParserBean extends AreaParserBean {
		private List<CityParserBean> cities;

		public List<CityParserBean> getCities() {
			return cities;
		}

		public void setCities(List<CityParserBean> cities) {
			this.cities = cities;
		}
		
		public class CityParserBean extends AreaParserBean {
			/**
			 * The leaf level uses plain AreaParserBean, so the tree stops at areas.
			 */
			private List<AreaParserBean> areas;

			public List<AreaParserBean> getAreas() {
				return areas;
			}

			public void setAreas(List<AreaParserBean> areas) {
				this.areas = areas;
			}
		}
	}
}

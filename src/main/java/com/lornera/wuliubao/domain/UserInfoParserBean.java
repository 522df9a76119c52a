/*
 * Holds the shipper profile with a nested company record. Both use a boxed Boolean for approval,
 * so a missing value stays distinct from false; the other fields are plain values set by the
 * parser.
 */
package com.lornera.wuliubao.domain;

/**
 * The shipper's profile (shipper/profile). approved has three states: null = not submitted,
 * false = under review, true = approved. getApproved() and isApproved() both read it.
 */
public class UserInfoParserBean {
	private String id;
	private String phone;
	private String nickName;
	private String realName;
	private String gender;
	private String avatar;
	/**
	 * Using this value in an if or with ! unboxes it and throws NullPointerException when it is
	 * null, so compare with Boolean.TRUE or check for null first.
	 */
	private Boolean approved;
	/**
	 * Reads 0 when absent.
	 */
	private int favorableCount;
	/**
	 * Null when the reply has no company object; check before reading its name or approval.
	 */
	private CompanyParserBean company;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/**
	 * getApproved and isApproved return the same field, so either name can be used to read it.
	 */
	public Boolean getApproved() {
		return approved;
	}

	public Boolean isApproved() {
		return approved;
	}

	public void setApproved(Boolean approved) {
		this.approved = approved;
	}

	public int getFavorableCount() {
		return favorableCount;
	}

	public void setFavorableCount(int favorableCount) {
		this.favorableCount = favorableCount;
	}

	public CompanyParserBean getCompany() {
		return company;
	}

	public void setCompany(CompanyParserBean company) {
		this.company = company;
	}

	/**
	 * The company certification; approved has the same three states as the account's.
	 */
	public static class CompanyParserBean {
		private String name;
		/**
		 * Unboxing this when it is null throws NullPointerException, so compare with Boolean.TRUE
		 * or check for null before branching on it.
		 */
		private Boolean approved;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Boolean isApproved() {
			return approved;
		}

		public void setApproved(Boolean approved) {
			this.approved = approved;
		}
	}
}

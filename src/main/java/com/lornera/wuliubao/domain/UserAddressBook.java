/*
 * Sortable contact entry. compareTo orders entries by name with a Chinese-locale Collator and
 * breaks ties by number using the same Collator, so it returns 0 only when both fields compare
 * equal.
 */
package com.lornera.wuliubao.domain;

import java.text.Collator;
import java.util.Locale;

/**
 * A phone-book entry: contact name (cn) and number (no). Sorted by name in Chinese order, then by
 * number.
 */
public class UserAddressBook implements Comparable<UserAddressBook> {
	private static final Collator COLLATOR = Collator.getInstance(Locale.CHINA);

	private String cn;
	private String no;

	public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	@Override
	public int compareTo(UserAddressBook another) {
		// A null name or number compares as an empty string instead of throwing. Numbers compare
		// as text, so "10" sorts before "9" because '1' comes before '9'.
		int result = COLLATOR.compare(cn == null ? "" : cn, another.cn == null ? "" : another.cn);
		if (result == 0) {
			result = COLLATOR.compare(no == null ? "" : no, another.no == null ? "" : another.no);
		}
		return result;
	}
}

// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.common;

import android.content.Context;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Mainland resident ID number check: 18 characters (17 digits + ISO 7064 MOD 11-2 check
 * character 0-9/X) or the old 15-digit form, a known province code and a real birth date that is
 * not in the future.
 */
public class IdcardUtil {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK_CODES = "10X98765432";
	private static final String[] PROVINCES = { "11", "12", "13", "14", "15", "21", "22", "23",
			"31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50",
			"51", "52", "53", "54", "61", "62", "63", "64", "65", "71", "81", "82", "83", "91" };

	/**
	 * Returns true if id is a valid ID number. When showToast is true the reason for a rejection is
	 * toasted (the callers show nothing themselves).
	 */
	public static boolean IdcardCheck(Context context, String id, boolean showToast) {
		String error = check(id);
		if (error == null) {
			return true;
		}
		if (showToast && context != null) {
			try {
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogTool.e("IdcardUtil", e);
			}
		}
		return false;
	}

	/** null if valid, else the reason in Chinese. */
	private static String check(String id) {
		if (id == null || id.length() == 0) {
			return "请输入身份证号码";
		}
		int len = id.length();
		if (len != 15 && len != 18) {
			return "身份证号码长度应该为15位或18位";
		}
		String digits = len == 18 ? id.substring(0, 17) : id;
		if (!isDigits(digits)) {
			return "身份证号码15位都应为数字，18位除最后一位外都应为数字";
		}
		String province = id.substring(0, 2);
		boolean provinceOk = false;
		for (String p : PROVINCES) {
			if (p.equals(province)) {
				provinceOk = true;
				break;
			}
		}
		if (!provinceOk) {
			return "身份证地区编码错误";
		}
		String birth = len == 18 ? id.substring(6, 14) : "19" + id.substring(6, 12);
		if (!isValidDate(birth)) {
			return "身份证出生日期无效";
		}
		if (len == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (id.charAt(i) - '0') * WEIGHTS[i];
			}
			char expected = CHECK_CODES.charAt(sum % 11);
			if (Character.toUpperCase(id.charAt(17)) != expected) {
				return "身份证校验码错误，不是合法的身份证号码";
			}
		}
		return null;
	}

	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/** yyyyMMdd: a real calendar date between 1900-01-01 and today. */
	private static boolean isValidDate(String yyyyMMdd) {
		int year = Integer.parseInt(yyyyMMdd.substring(0, 4));
		int month = Integer.parseInt(yyyyMMdd.substring(4, 6));
		int day = Integer.parseInt(yyyyMMdd.substring(6, 8));
		if (year < 1900 || month < 1 || month > 12 || day < 1) {
			return false;
		}
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, 1);
		if (day > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			return false;
		}
		cal.set(Calendar.DAY_OF_MONTH, day);
		return !cal.after(Calendar.getInstance());
	}
}

/*
 * Checks whether a string is a real date under a given SimpleDateFormat pattern, using strict
 * parsing.
 */
package com.garneno.gpsfind.view.date;

import java.text.SimpleDateFormat;

/**
 * 判断日期的方法
 * 
 */
public class JudgeDate {

	/**
	 * 
	 * 检查输入的日期格式是否正确
	 * 
	 */

	public static boolean isDate(String inDate, String pattern) {

		if (isNull(inDate)) {

			return false;

		}

		SimpleDateFormat format = new SimpleDateFormat(pattern);

		// Strict mode rejects out-of-range fields, so "2021-13-01" with "yyyy-MM-dd" fails instead
		// of rolling over into the next year.
		format.setLenient(false);

		try {

			format.format(format.parse(inDate));

		} catch (Exception e) {

			return false;

		}

		return true;

	}

	public static boolean isNull(String str) {

		return str == null;

	}

}

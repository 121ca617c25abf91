/*
 * Static helpers for form values: they turn text into a float and format or parse dates in the
 * fixed patterns "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss". A fresh SimpleDateFormat is built on
 * every call.
 */
package com.alsabex.form.utils;

import com.strongmvc.exception.SystemException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 表单通用工具：数值与日期时间的转换
 */
public class Utils {

	/** 空值按 0 处理 */
	public static float ConvertToFloat(String value) {
		// Whitespace-only text also gives 0; " 1.5 " is trimmed and parsed to 1.5.
		if (value == null || value.trim().length() <= 0)
			return 0;
		return Float.parseFloat(value.trim());
	}

	public static String getDate(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	public static String getDatetime(Date date) {
		return getDate(date, "yyyy-MM-dd HH:mm:ss");
	}

	public static String getNowDatetime() {
		return getDatetime(new Date());
	}

	public static String getNowDate() {
		return getDate(new Date(), "yyyy-MM-dd");
	}

	/** 解析 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss 格式的字符串 */
	public static Date parseDatetime(String value) {
		try {
			// The trimmed length picks the pattern: "2020-01-02" is exactly 10 characters and
			// parses as a date, while longer text needs the time part. Parse errors become
			// SystemException, which must be unchecked because no throws clause is declared.
			if (value.trim().length() > 10)
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value.trim());
			return new SimpleDateFormat("yyyy-MM-dd").parse(value.trim());
		} catch (ParseException ex) {
			throw new SystemException(ex);
		}
	}
}

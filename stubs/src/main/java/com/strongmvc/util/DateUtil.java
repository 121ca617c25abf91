/*
 * Stand-in for the maker's framework class com.strongmvc.util.DateUtil, which no registry serves:
 * only the member this project calls.
 */
package com.strongmvc.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** 按指定格式输出日期时间 */
	public static String getDateTime(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}
}

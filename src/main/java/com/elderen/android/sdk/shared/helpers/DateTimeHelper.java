/*
 * Formats Joda DateTimes as two-digit day, two-digit month and four-digit year with 24-hour time,
 * as time only, or as date only; a null date becomes an empty string instead of throwing.
 */
package com.elderen.android.sdk.shared.helpers;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeHelper {
	/**
	 * Joda formatters are immutable and thread-safe, so one shared instance per pattern can serve
	 * every call from any thread.
	 */
	private static final DateTimeFormatter standartFormatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");
	private static final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");
	private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd.MM.yyyy");
	
	public static String standartFormat(DateTime yourDate) {
		if (yourDate == null) {
			return "";
		} else {
			return standartFormatter.print(yourDate);
		}
	}
	
	public static String timeFormat(DateTime yourDate) {
		if (yourDate == null) {
			return "";
		} else {
			return timeFormatter.print(yourDate);
		}
	}
	
	public static String dateFormat(DateTime yourDate) {
		if (yourDate == null) {
			return "";
		} else {
			return dateFormatter.print(yourDate);
		}
	}
}

package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.db.app.MicroApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Time windows and the time texts of lists and chats.
 */
public class DateUtil {
	private static final long MINUTE = 60 * 1000L;
	/** How long a cached app validation code stays usable after its iportal.timestamp. */
	private static final long VALID_CODE_TIME = 20 * MINUTE;
	private static final String FULL_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/** True when the two times are at most the given number of minutes apart. */
	public static boolean isInMinutes(long time1, long time2, int minutes) {
		// MINUTE is a long, so the product cannot overflow int. The order of the times does not
		// matter and the bound is inclusive.
		return Math.abs(time2 - time1) <= minutes * MINUTE;
	}

	/** True when time lies at most ten minutes before now. */
	public static boolean isInTenMinutes(long time) {
		// Because isInMinutes uses Math.abs, a time up to ten minutes after now also counts.
		return isInMinutes(time, System.currentTimeMillis(), 10);
	}

	public static boolean isInTwentyMinutes(long time) {
		return isInMinutes(time, System.currentTimeMillis(), 20);
	}

	public static boolean isInFifteenMinutes(long time1, long time2) {
		return isInMinutes(time1, time2, 15);
	}

	/** True when both times fall on the same calendar day. */
	public static boolean isInOneDay(long time1, long time2) {
		return isInSameDay(time1, time2);
	}

	public static boolean isInSameDay(long time1, long time2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(time1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(time2);
		// Both YEAR and DAY_OF_YEAR are needed, since the same day number in different years is a
		// different day. Days follow the default time zone.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * True when the app's cached validation code was issued less than VALID_CODE_TIME ago.
	 * iportal.timestamp may be in seconds or milliseconds.
	 */
	public static boolean isValidTimeStamp(Context context, MicroApp app) {
		JSONObject code = SettingManager.getValidCode(context, app);
		if (code == null) {
			return false;
		}
		try {
			long timestamp = Long.parseLong(code.getString("iportal.timestamp").trim());
			// A value below 1e11 is taken as seconds: 1500000000 becomes 1500000000000 ms.
			// Present-day times in seconds are below this bound and in milliseconds above it.
			if (timestamp < 100000000000L) {
				timestamp = timestamp * 1000;
			}
			long now = System.currentTimeMillis();
			// A code stamped up to one minute ahead of the device clock still counts. Otherwise it
			// must be under twenty minutes old.
			return timestamp <= now + MINUTE && now - timestamp < VALID_CODE_TIME;
		} catch (Exception e) {
			// A missing key or a value that is not a number makes the code invalid.
			SeuLogUtil.error(e);
			return false;
		}
	}

	/** Midnight of the day of time: the key that groups album pictures by day. */
	public static long getSubTime(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// This is local midnight in the default time zone.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** "yyyy-MM-dd HH:mm:ss", the form getDateStr reads back. */
	public static String convertDateToString(Date date) {
		return format(FULL_FORMAT, date);
	}

	/**
	 * A time written by convertDateToString as the list header shows it: "刚刚" under a minute
	 * (or when the text cannot be read), "N分钟前" under an hour, "今天 HH:mm" the same day,
	 * else "MM-dd HH:mm", with the year when it is another year.
	 */
	public static String getDateStr(String dateStr) {
		Date date;
		try {
			// A new formatter is made per call, because SimpleDateFormat keeps state and cannot be
			// shared across threads.
			date = new SimpleDateFormat(FULL_FORMAT, Locale.CHINA).parse(dateStr);
		} catch (ParseException e) {
			return "刚刚";
		}
		long now = System.currentTimeMillis();
		long diff = now - date.getTime();
		// A time in the future gives a negative diff and also shows "刚刚".
		if (diff < MINUTE) {
			return "刚刚";
		}
		if (diff < 60 * MINUTE) {
			// Integer division rounds down, so 59 min 59 s shows "59分钟前".
			return (diff / MINUTE) + "分钟前";
		}
		if (isInSameDay(date.getTime(), now)) {
			return "今天 " + format("HH:mm", date);
		}
		return sameYear(date.getTime(), now) ? format("MM-dd HH:mm", date) : format("yyyy-MM-dd HH:mm", date);
	}

	/**
	 * The time bar of a chat: "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" this year,
	 * else "yyyy-MM-dd HH:mm".
	 */
	public static String getDateStr2(Date date) {
		long now = System.currentTimeMillis();
		long time = date.getTime();
		if (isInSameDay(time, now)) {
			return format("HH:mm", date);
		}
		if (isYesterday(time, now)) {
			return "昨天 " + format("HH:mm", date);
		}
		return sameYear(time, now) ? format("MM-dd HH:mm", date) : format("yyyy-MM-dd HH:mm", date);
	}

	/**
	 * The time of a conversation row: "HH:mm" today, "昨天" yesterday, "MM-dd" this year, else
	 * "yyyy-MM-dd".
	 */
	public static String getDateStr3(long time) {
		long now = System.currentTimeMillis();
		Date date = new Date(time);
		if (isInSameDay(time, now)) {
			return format("HH:mm", date);
		}
		if (isYesterday(time, now)) {
			return "昨天";
		}
		return sameYear(time, now) ? format("MM-dd", date) : format("yyyy-MM-dd", date);
	}

	private static boolean isYesterday(long time, long now) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		// Calendar.add crosses year ends: on 1 January, yesterday is 31 December of the year
		// before.
		c.add(Calendar.DAY_OF_YEAR, -1);
		return isInSameDay(time, c.getTimeInMillis());
	}

	private static boolean sameYear(long time1, long time2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(time1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(time2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
	}
}

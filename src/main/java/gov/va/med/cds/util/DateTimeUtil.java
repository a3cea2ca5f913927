package gov.va.med.cds.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

/**
 * Date conversions for messages and date rules.
 */
public class DateTimeUtil {

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * @return the date as yyyy-MM-dd, or null for null
	 */
	public static String convertDate2String(Date date) {
		// A new SimpleDateFormat per call, because the class is not thread-safe; it formats in the
		// default time zone.
		return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/**
	 * @return the date of an xs:date text (yyyy-MM-dd, with an optional zone), as the generated
	 *         template classes read it
	 */
	public static Date convertString2Date(String date) {
		// Invalid text throws IllegalArgumentException, and text without a zone is read in the
		// default time zone.
		return DatatypeConverter.parseDate(date).getTime();
	}

	/**
	 * @return the local date of the date in the default time zone, or null for null; works for
	 *         java.sql.Date too
	 */
	public static LocalDate asLocalDate(Date date) {
		// Goes through getTime because java.sql.Date.toInstant throws
		// UnsupportedOperationException.
		return date == null ? null
				: Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}
}

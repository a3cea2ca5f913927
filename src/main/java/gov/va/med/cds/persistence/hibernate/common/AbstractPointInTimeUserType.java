package gov.va.med.cds.persistence.hibernate.common;

import java.util.Properties;
import java.util.regex.Pattern;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.CompositeUserType;
import org.hibernate.usertype.ParameterizedType;

/**
 * Shared part of the point-in-time user types: the "setValues" parameter, the conversion of an
 * ISO literal to the numeric (FileMan style) value, and the conversion of VistA and HDR times to
 * the ISO basic literal yyyyMMddHHmmss with the site's zone offset appended.
 */
public abstract class AbstractPointInTimeUserType implements CompositeUserType, ParameterizedType {

	/*
	 * Name of the parameter that selects which values are written. Possible values are defined by
	 * the following static Strings.
	 */
	public static final String SET_VALUES = "setValues";

	// Both the String literal and the Double numeric value are written.
	public static final String SV_ALL = "all";

	// Only the String literal is written.
	public static final String SV_LITERAL_ONLY = "literalOnly";

	// Only the Double numeric value is written.
	public static final String SV_NUMERIC_ONLY = "numericOnly";

	/**
	 * An optional sign, then digits with an optional point and fraction, or a point and digits;
	 * "3." matches, "1e5" does not.
	 */
	private static final Pattern NUMERIC = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)");

	/**
	 * Null means the parameter was absent, so both the literal and the numeric value are written;
	 * any value other than the three SV_ constants writes neither.
	 */
	protected String setValues = null;

	public void setParameterValues(Properties parameters) {
		if (parameters != null) {
			// Properties without setValues also leave null, the same as no parameters at all.
			setValues = parameters.getProperty(SET_VALUES);
		}
	}

	public boolean isMutable() {
		return true;
	}

	public void setPropertyValue(Object component, int property, Object value)
			throws HibernateException {
		throw new UnsupportedOperationException("Immutable class PointInTime.");
	}

	public Object replace(Object original, Object target, SessionImplementor session, Object owner)
			throws HibernateException {
		return original;
	}

	/*
	 * Note that ISO dates also allow a timezone. This method ignores the time zone and any fraction
	 * of seconds. The value is represented as (yyyy - 1700)MMdd.HHmmss; null or too short input
	 * gives 0, input with non digits gives null.
	 */
	public Double isoTime2Double(String iso) {
		Double retVal;
		// The length check runs before the zone and fraction are stripped, so "20-5" passes here
		// but becomes "20" and then gives null.
		if ((iso == null) || (iso.length() < 4)) {
			retVal = new Double(0);
		}
		else {
			// Splitting on '-' also cuts an extended date such as "2007-12-31" down to "2007".
			iso = iso.split("[-+]")[0]; // Brute force to discard the time zone and keep the date and
			// time.
			iso = iso.split("\\.")[0]; // Just in case the fraction of seconds is included.
			if (isNonConformatString(iso)) {
				return null;
			}
			// For example, "20071231235959.999-0600" becomes "20071231235959", with datePart
			// "20071231" and timePart "235959". The result is 3071231.235959.
			int dateMaxIndex = (iso.length() >= 8) ? 8 : iso.length(); // First 8 chars; YYYYMMDD
			// A short date is padded with zeros, so "200712" gives "20071200" and then 3071200.0.
			String datePart = iso.substring(0, dateMaxIndex) + "0000".substring(0, 8 - dateMaxIndex);
			// The time is not padded: "200712311030" gives 3071231.103, the same value as
			// 10:30:00.
			String timePart = (iso.length() > dateMaxIndex) ? iso.substring(dateMaxIndex) : "0";
			// The time part becomes the fractional part; no time part = 0.
			String year = datePart.substring(0, 4);
			// Years before 1700 produce a negative value.
			year = String.valueOf(Integer.parseInt(year) - 1700);
			datePart = year + datePart.substring(4);
			retVal = new Double(datePart + "." + timePart);
		}
		return retVal;
	}

	/* Returns true if any non digits or the string is too short to be usable. */
	protected boolean isNonConformatString(String date) {
		boolean returnValue = false;
		if (date.length() >= 4) {
			for (int index = 0; index < date.length(); index++) {
				char ch = date.charAt(index);
				if (ch > '9' || ch < '0') {
					returnValue = true;
					break;
				}
			}
		}
		else {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * @return true for a plain decimal number such as "12", "-3.5" or ".5"; false for null, "" and
	 *         text such as ">3.5"
	 */
	protected boolean isNumeric(String value) {
		return value != null && NUMERIC.matcher(value).matches();
	}

	/**
	 * Converts a FileMan date/time, (yyyy - 1700)MMdd[.HHmmss] such as "3100512.103", to the ISO
	 * literal "20100512103000". A month or day of 00 (an imprecise date) ends the literal there.
	 * 
	 * @param siteId the site whose zone offset is appended, if it has one
	 */
	protected String formatVistaTime(String fileManTime, String siteId) {
		String[] parts = fileManTime.trim().split("\\.");
		String date = parts[0];
		// The year is all but the last four date digits: "3100512" gives 310 + 1700 = 2010. The
		// date needs at least five digits, or this throws.
		String literal = String.valueOf(Integer.parseInt(date.substring(0, date.length() - 4)) + 1700);
		String month = date.substring(date.length() - 4, date.length() - 2);
		String day = date.substring(date.length() - 2);
		// With month 00, only the year is kept; with day 00, the year and month. A time is kept
		// only after a full date.
		if (!"00".equals(month)) {
			literal += month;
			if (!"00".equals(day)) {
				literal += day;
				if (parts.length > 1) {
					// Padded or cut to six digits: ".103" gives "103000".
					literal += (parts[1] + "000000").substring(0, 6);
				}
			}
		}
		return withZoneOffset(literal, siteId);
	}

	/**
	 * Converts an HDR time such as "2010-05-12 10:30:00.0" to the ISO literal "20100512103000";
	 * any fraction of seconds is dropped.
	 * 
	 * @param siteId the site whose zone offset is appended, if it has one
	 */
	protected String formatHdrTime(String hdrTime, String siteId) {
		return withZoneOffset(hdrTime.trim().split("\\.")[0].replaceAll("[-: T]", ""), siteId);
	}

	private String withZoneOffset(String literal, String siteId) {
		String zoneOffset = VistaTimeZoneOffset.getTimeZone(siteId);
		// Sites without an offset get the bare literal.
		return zoneOffset == null ? literal : literal + zoneOffset;
	}
}

package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.persistence.hibernate.common.PointInTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Turns a filter date (a Calendar) into a PointInTime whose timestamp is yyyyMMddHHmmss in the
 * Calendar's own zone, the form the VistA procedures and the point-in-time user types take. A
 * String is taken as such a timestamp; null stays null.
 */
public class PointInTimeParameterTransformer extends AbstractQueryParameterTransformer {

	@Override
	public Object transform(Object value) {
		if (value == null) {
			return null;
		}
		PointInTime pointInTime = new PointInTime();
		if (value instanceof Calendar) {
			Calendar calendar = (Calendar) value;
			// A new format is made per call, because SimpleDateFormat is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			// Formats in the Calendar's zone, not the JVM default; 10:30 on 12 May 2010 there
			// gives "20100512103000".
			format.setTimeZone(calendar.getTimeZone());
			pointInTime.setTimestamp(format.format(calendar.getTime()));
		} else {
			pointInTime.setTimestamp(value.toString());
		}
		return pointInTime;
	}
}

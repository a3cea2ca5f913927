package gov.va.med.cds.persistence.hibernate;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Turns a filter date (a Calendar) into the Timestamp of the same instant, for restrictions bound
 * as SQL timestamps such as the criteria date ranges. Null stays null.
 */
public class TimestampParameterTransformer extends AbstractQueryParameterTransformer {

	@Override
	public Object transform(Object value) {
		// Any value other than a Calendar throws ClassCastException. The zone does not matter
		// here, only the instant.
		return value == null ? null : new Timestamp(((Calendar) value).getTimeInMillis());
	}
}

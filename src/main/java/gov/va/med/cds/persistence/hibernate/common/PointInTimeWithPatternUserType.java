/*
 * Maps a PointInTimeWithPattern to up to two columns, the literal String and a Timestamp parsed
 * from it, with the inherited setValues field deciding through isSetLiteral and isSetTimestamp
 * which columns nullSafeSet binds. Reading rebuilds the object from the literal column alone.
 * Equality, hashing and copying depend only on the literal. parseLiteral is shared by
 * getPropertyValue and nullSafeSet, so a literal that does not match the pattern fails both with a
 * HibernateException.
 */
package gov.va.med.cds.persistence.hibernate.common;

import gov.va.med.cds.template.generated.basedatatypes.PointInTimeWithPattern;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.StringType;
import org.hibernate.type.TimestampType;
import org.hibernate.type.Type;

/**
 * Hibernate composite type for a PointInTimeWithPattern. The literal is persisted as a String and
 * also parsed with the pattern yyyyMMddHHmmssZ into a Timestamp stored in UTC.
 * 
 * The value of the "setValues" parameter selects which columns are written. Possible values are
 * defined by the following static Strings: SV_ALL ("all"), SV_LITERAL_ONLY ("literalOnly") and
 * SV_TIMESTAMP_ONLY ("timestampOnly").
 * 
 */
public class PointInTimeWithPatternUserType extends AbstractPointInTimeUserType {

	/** Only the timestamp is used. */
	public static final String SV_TIMESTAMP_ONLY = "timestampOnly";

	public Object assemble(Serializable cached, SessionImplementor session, Object owner)
			throws HibernateException {
		return cached;
	}

	/**
	 * The copy is the snapshot that dirty checking compares with, so a literal changed in place is
	 * written.
	 */
	public Object deepCopy(Object value) throws HibernateException {
		if (!(value instanceof PointInTimeWithPattern)) {
			return value;
		}
		PointInTimeWithPattern copy = new PointInTimeWithPattern();
		copy.setLiteral(((PointInTimeWithPattern)value).getLiteral());
		return copy;
	}

	public Serializable disassemble(Object value, SessionImplementor session)
			throws HibernateException {
		return (Serializable)value;
	}

	public String[] getPropertyNames() {
		return new String[] {"literal", "timestamp"};
	}

	/**
	 * Without the parameter, or with "all", the String and the Timestamp are reported.
	 */
	public Type[] getPropertyTypes() {
		Type[] retVal = {StringType.INSTANCE, TimestampType.INSTANCE};
		// "literalOnly" keeps only the String and "timestampOnly" keeps only the Timestamp; any
		// other value matches neither branch, so both types stay reported.
		if (setValues != null && !setValues.equals(SV_ALL)) {
			if (isSetLiteral()) {
				retVal = new Type[] {StringType.INSTANCE};
			}
			else if (isSetTimestamp()) {
				retVal = new Type[] {TimestampType.INSTANCE};
			}
		}
		return retVal;
	}

	public Object getPropertyValue(Object value, int property) throws HibernateException {
		Object propertyValue = null;
		if (value instanceof PointInTimeWithPattern) {
			PointInTimeWithPattern pit = (PointInTimeWithPattern)value;
			// Property index 1 is the timestamp parsed from the literal.
			propertyValue = (property == 1) ? parseLiteral(pit.getLiteral()) : pit.getLiteral();
		}
		return propertyValue;
	}

	public boolean equals(Object x, Object y) throws HibernateException {
		boolean retval = true;
		// Two nulls are equal, while one null against a non-null value is not.
		if (x == null || y == null) {
			retval = (x == null && y == null);
		}
		else if (x instanceof PointInTimeWithPattern && y instanceof PointInTimeWithPattern) {
			if (x == y) {
				retval = true;
			}
			else {
				PointInTimeWithPattern pito1 = (PointInTimeWithPattern)x;
				PointInTimeWithPattern pito2 = (PointInTimeWithPattern)y;
				// Once the same-instance check has failed, a null literal makes two objects
				// unequal even if both literals are null.
				if (pito1.getLiteral() == null || pito2.getLiteral() == null) {
					retval = false;
				}
				else {
					retval = pito1.getLiteral().equals(pito2.getLiteral());
				}
			}
		}
		else {
			retval = false;
		}
		return retval;
	}

	public int hashCode(Object x) throws HibernateException {
		if (x == null) {
			return 0;
		}
		if (!(x instanceof PointInTimeWithPattern)) {
			return 0;
		}
		PointInTimeWithPattern pito1 = (PointInTimeWithPattern)x;
		// A null literal hashes to 0, the same as null or foreign values, which agrees with
		// equals.
		if (pito1.getLiteral() == null) {
			return 0;
		}
		return pito1.getLiteral().hashCode();
	}

	public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session,
			Object owner) throws HibernateException, SQLException {
		PointInTimeWithPattern pointInTime = null;
		// Only names[0] is read; the timestamp column is written but never read back, and wasNull
		// must follow getString to refer to it.
		String literal = rs.getString(names[0]);
		if (!rs.wasNull()) {
			pointInTime = new PointInTimeWithPattern();
			pointInTime.setLiteral(literal);
		}
		return pointInTime;
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index,
			SessionImplementor session) throws HibernateException, SQLException {
		// A null value still binds a typed null to every enabled column, so the number of
		// parameters bound matches the columns written.
		if (value == null) {
			if (isSetLiteral()) {
				st.setNull(index, StandardBasicTypes.STRING.sqlType());
				// The index advances only after a literal parameter, so with "timestampOnly" the
				// timestamp is bound at the original index.
				index++;
			}
			if (isSetTimestamp()) {
				st.setNull(index, StandardBasicTypes.TIMESTAMP.sqlType());
			}
		}
		else {
			if (!(value instanceof PointInTimeWithPattern)) {
				throw new HibernateException("The value parameter must be of type "
						+ PointInTimeWithPattern.class.getName() + ". The actual type was "
						+ value.getClass().getName());
			}
			PointInTimeWithPattern pit = (PointInTimeWithPattern)value;
			String dateValue = pit.getLiteral();
			if (isSetLiteral()) {
				st.setString(index++, dateValue);
			}
			if (isSetTimestamp()) {
				// The UTC Calendar makes the driver store the parsed instant in UTC rather than
				// the JVM default zone. For example, a literal ending 120000-0500 is stored as
				// 17:00:00.
				st.setTimestamp(index, parseLiteral(dateValue), Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			}
		}
	}

	private Timestamp parseLiteral(String dateValue) throws HibernateException {
		// The Z letter requires an offset such as -0500 after the fourteen digits, so a literal
		// without one fails to parse.
		String dateFormatString = "yyyyMMddHHmmssZ";
		try {
			// A new formatter on each call keeps a SimpleDateFormat, which is not thread-safe,
			// from being shared between threads.
			DateFormat formatter =
					new SimpleDateFormat(dateFormatString);
			// Non-lenient parsing rejects out-of-range fields such as a month of 13 instead of
			// rolling them over.
			formatter.setLenient(false);
			return new Timestamp(formatter.parse(dateValue).getTime());
		}
		catch (ParseException e) {
			// The checked ParseException is wrapped, and the message names both the literal and
			// the pattern.
			throw new HibernateException(String.format(
					"Error parsing date literal at date element '%s' using date format '%s'",
					dateValue, dateFormatString), e);
		}
	}

	public Class<PointInTimeWithPattern> returnedClass() {
		return PointInTimeWithPattern.class;
	}

	public int[] sqlTypes() {
		// Two SQL types are reported whatever setValues holds.
		return new int[] {StringType.INSTANCE.sqlType(), TimestampType.INSTANCE.sqlType()};
	}

	private boolean isSetLiteral() {
		return ((setValues == null) || (setValues.equals(SV_ALL)) || (setValues
				.equals(SV_LITERAL_ONLY)));
	}

	/**
	 * A null setValues or "all" enables both columns.
	 */
	private boolean isSetTimestamp() {
		return ((setValues == null) || (setValues.equals(SV_ALL)) || (setValues
				.equals(SV_TIMESTAMP_ONLY)));
	}

	public static void main(String[] args) {
	}
}

package gov.va.med.cds.persistence.hibernate.common;

import gov.va.med.cds.template.generated.basedatatypes.PointInTime;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.DoubleType;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;

/**
 * Hibernate composite type for a PointInTime holding an ISO 8601 style timestamp literal in the
 * basic format (yyyyMMddHHmmss). Time zones and fractions of seconds are ignored when the numeric
 * value is calculated.
 * 
 * The type is persisted as the String literal and a Double value computed by isoTime2Double.
 * 
 * The value of the "setValues" parameter selects which of these are written. Possible values are
 * defined by the following static Strings: SV_ALL ("all"): String literal and Double numeric
 * value. SV_LITERAL_ONLY ("literalOnly"): only the String literal. SV_NUMERIC_ONLY
 * ("numericOnly"): only the Double numeric value. Without the parameter both are written.
 * 
 */
public class PointInTimeUserType extends AbstractPointInTimeUserType {

	public Object assemble(Serializable cached, SessionImplementor session, Object owner)
			throws HibernateException {
		return cached;
	}

	/**
	 * The copy is the snapshot that dirty checking compares with, so a literal changed in place is
	 * written.
	 */
	public Object deepCopy(Object value) throws HibernateException {
		if (!(value instanceof PointInTime)) {
			return value;
		}
		PointInTime copy = new PointInTime();
		copy.setLiteral(((PointInTime)value).getLiteral());
		return copy;
	}

	public Serializable disassemble(Object value, SessionImplementor session)
			throws HibernateException {
		return (Serializable)value;
	}

	public String[] getPropertyNames() {
		return new String[] {"timestamp", "numeric"};
	}

	/**
	 * Without the parameter, two types are reported in the same order as getPropertyNames and
	 * sqlTypes: the String first, then the Double.
	 */
	public Type[] getPropertyTypes() {
		Type[] retVal = {StringType.INSTANCE, DoubleType.INSTANCE};
		if (setValues != null && !setValues.equals(SV_ALL)) {
			if (isSetLiteral()) {
				retVal = new Type[] {StringType.INSTANCE};
			}
			else if (isSetNumeric()) {
				retVal = new Type[] {DoubleType.INSTANCE};
			}
		}
		return retVal;
	}

	public Object getPropertyValue(Object value, int property) throws HibernateException {
		Object propertyValue = null;
		if (value instanceof PointInTime) {
			PointInTime pit = (PointInTime)value;
			// Property index 1 is the derived numeric value; any other index yields the literal.
			propertyValue =
					(property == 1) ? isoTime2Double(pit.getLiteral()) : pit.getLiteral();
		}
		return propertyValue;
	}

	/**
	 * Equality is by literal only. A null literal is never equal to another instance, though it
	 * still equals itself by reference.
	 */
	public boolean equals(Object x, Object y) throws HibernateException {
		boolean retval = true;
		if (x == null || y == null) {
			retval = (x == null && y == null);
		}
		else if (x instanceof PointInTime && y instanceof PointInTime) {
			if (x == y) {
				retval = true;
			}
			else {
				PointInTime pito1 = (PointInTime)x;
				PointInTime pito2 = (PointInTime)y;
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

	/**
	 * This agrees with equals: null, a non-PointInTime value and a null literal all hash to 0.
	 */
	public int hashCode(Object x) throws HibernateException {
		if (x == null) {
			return 0;
		}
		if (!(x instanceof PointInTime)) {
			return 0;
		}
		PointInTime pito1 = (PointInTime)x;
		if (pito1.getLiteral() == null) {
			return 0;
		}
		return pito1.getLiteral().hashCode();
	}

	public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session,
			Object owner) throws HibernateException, SQLException {
		PointInTime pointInTime = null;
		// Only the literal column is read back, because the numeric column is derived from it. A
		// SQL NULL literal gives a null PointInTime.
		String literal = rs.getString(names[0]);
		if (!rs.wasNull()) {
			pointInTime = new PointInTime();
			pointInTime.setLiteral(literal);
		}
		return pointInTime;
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index,
			SessionImplementor session) throws HibernateException, SQLException {
		if (value == null) {
			if (isSetLiteral()) {
				st.setNull(index, StringType.INSTANCE.sqlType());
				// The index moves on only after a literal is bound, so the numeric value takes the
				// next position, or the first position when only the numeric value is written.
				index++;
			}
			if (isSetNumeric()) {
				st.setNull(index, DoubleType.INSTANCE.sqlType());
			}
		}
		else {
			if (!(value instanceof PointInTime)) {
				throw new HibernateException(
						"The value parameter must be of type "
								+ PointInTime.class.getName()
								+ ". The actual type was "
								+ value.getClass().getName());
			}
			PointInTime pit = (PointInTime)value;
			if (isSetLiteral()) {
				st.setString(index, pit.getLiteral());
				index++;
			}
			if (isSetNumeric()) {
				Double timestamp = this.isoTime2Double(pit.getLiteral());
				// A literal containing non-digits gives null here, so the numeric column is stored
				// as NULL.
				if (timestamp != null) {
					st.setDouble(index, timestamp);
				}
				else {
					st.setNull(index, DoubleType.INSTANCE.sqlType());
				}
			}
		}
	}

	public Class<PointInTime> returnedClass() {
		return PointInTime.class;
	}

	public int[] sqlTypes() {
		return new int[] {StringType.INSTANCE.sqlType(), DoubleType.INSTANCE.sqlType()};
	}

	private boolean isSetLiteral() {
		return ((setValues == null) || (setValues.equals(SV_ALL)) || (setValues
				.equals(SV_LITERAL_ONLY)));
	}

	private boolean isSetNumeric() {
		return ((setValues == null) || (setValues.equals(SV_ALL)) || (setValues
				.equals(SV_NUMERIC_ONLY)));
	}

	/**
	 * For testing of literal string to double.
	 */
	public static void main(String[] args) {
		// Both test strings print 3071231.235959, because the time zone is discarded.
		PointInTimeUserType pitt = new PointInTimeUserType();
		String isoString = "20071231235959.999-0600";
		Double isoDate = pitt.isoTime2Double(isoString);
		System.out.println(isoString + " => " + isoDate.doubleValue());
		isoString = "20071231235959.999+0600"; // Almost the same but positive time zone.
		isoDate = pitt.isoTime2Double(isoString);
		System.out.println(isoString + " => " + isoDate.doubleValue());

	}
}

/*
 * Maps a supplemental oxygen element to and from either two columns or one VistA text column, as
 * the subclass chooses through the constructor flag. On a read nullSafeGet gets the flow rate and
 * concentration, from the two columns or by pattern from the text, and builds the element. On a
 * write nullSafeSet reads them back out, rejoining them into text for a view. The property names,
 * types and parameter indexes follow the same order, flow rate first, so they must stay in step.
 */
package gov.va.med.cds.persistence.hibernate.common;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.hibernate.usertype.CompositeUserType;

/**
 * Hibernate composite type for the supplemental oxygen of a vital sign, held as the element
 * &lt;supplementalOxygen&gt; with the children flowRate (litres per minute) and concentration
 * (percent), each present only when known. A table stores the two values in two columns; a view
 * holds VistA's single text column, such as "2 l/min 28%".
 */
public abstract class SupplementalOxygenUserAbstractType implements CompositeUserType {

	private static final String SUPPLEMENTAL_OXYGEN = "supplementalOxygen";
	private static final String FLOW_RATE = "flowRate";
	private static final String CONCENTRATION = "concentration";
	/**
	 * Takes the number before "l/min" in any letter case, e.g. "2 L/MIN 28%" gives "2" and "0.5
	 * l/min" gives "0.5".
	 */
	private static final Pattern VISTA_FLOW_RATE = Pattern.compile("([0-9.]+)\\s*l/min", Pattern.CASE_INSENSITIVE);
	/**
	 * Takes the number before the percent sign, e.g. "28" from "2 l/min 28%".
	 */
	private static final Pattern VISTA_CONCENTRATION = Pattern.compile("([0-9.]+)\\s*%");

	/** True for the single VistA text column of a view, false for the two columns of a table. */
	private final boolean view;

	protected SupplementalOxygenUserAbstractType(boolean view) {
		this.view = view;
	}

	@Override
	public String[] getPropertyNames() {
		return view ? new String[] {SUPPLEMENTAL_OXYGEN} : new String[] {FLOW_RATE, CONCENTRATION};
	}

	@Override
	public Type[] getPropertyTypes() {
		return view ? new Type[] {StandardBasicTypes.STRING}
				: new Type[] {StandardBasicTypes.STRING, StandardBasicTypes.STRING};
	}

	@Override
	public Object getPropertyValue(Object component, int property) throws HibernateException {
		Element supplementalOxygen = (Element) component;
		// In view mode the one property is the whole text rebuilt from both children; in table
		// mode the index picks flowRate (0) or concentration (1), and a missing child gives null.
		return view ? toVistaText(supplementalOxygen)
				: supplementalOxygen.elementText(getPropertyNames()[property]);
	}

	@Override
	public void setPropertyValue(Object component, int property, Object value) throws HibernateException {
		throw new UnsupportedOperationException("Supplemental oxygen values are replaced, not changed.");
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class returnedClass() {
		return Element.class;
	}

	/**
	 * Equal when both are null or both have the same XML.
	 */
	@Override
	public boolean equals(Object x, Object y) throws HibernateException {
		if (x == null || y == null) {
			return x == y;
		}
		// Serialized XML is compared, so child order and whitespace count as differences.
		return ((Element) x).asXML().equals(((Element) y).asXML());
	}

	@Override
	public int hashCode(Object x) throws HibernateException {
		return x == null ? 0 : ((Element) x).asXML().hashCode();
	}

	/**
	 * @return the element, or null when every column is NULL or the text names neither value
	 */
	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner)
			throws HibernateException, SQLException {
		String flowRate;
		String concentration;
		if (view) {
			String text = rs.getString(names[0]);
			// find returns null when nothing matches, so text such as "ROOM AIR" gives null for
			// both values and the read yields null.
			flowRate = text == null ? null : find(VISTA_FLOW_RATE, text);
			concentration = text == null ? null : find(VISTA_CONCENTRATION, text);
		} else {
			flowRate = rs.getString(names[0]);
			concentration = rs.getString(names[1]);
		}
		// No empty element is built: a row with neither value maps to null.
		if (flowRate == null && concentration == null) {
			return null;
		}
		Element supplementalOxygen = DocumentHelper.createElement(SUPPLEMENTAL_OXYGEN);
		if (flowRate != null) {
			supplementalOxygen.addElement(FLOW_RATE).setText(flowRate);
		}
		if (concentration != null) {
			supplementalOxygen.addElement(CONCENTRATION).setText(concentration);
		}
		return supplementalOxygen;
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session)
			throws HibernateException, SQLException {
		// Null passes this check and writes null to each column.
		if (value != null && !(value instanceof Element)) {
			throw new HibernateException("The value must be of type " + Element.class.getName()
					+ ". The actual type was " + value.getClass().getName());
		}
		Element supplementalOxygen = (Element) value;
		if (view) {
			st.setString(index, supplementalOxygen == null ? null : toVistaText(supplementalOxygen));
		} else {
			// elementText is null for a missing child, so a value with only a concentration writes
			// null to the flow rate column.
			st.setString(index, supplementalOxygen == null ? null : supplementalOxygen.elementText(FLOW_RATE));
			st.setString(index + 1, supplementalOxygen == null ? null : supplementalOxygen.elementText(CONCENTRATION));
		}
	}

	/**
	 * @return VistA's text, e.g. "2 l/min 28%", or null when neither value is present
	 */
	private static String toVistaText(Element supplementalOxygen) {
		String flowRate = supplementalOxygen.elementText(FLOW_RATE);
		String concentration = supplementalOxygen.elementText(CONCENTRATION);
		if (flowRate == null && concentration == null) {
			return null;
		}
		// Flow rate "2" alone gives "2 l/min ", trimmed to "2 l/min"; concentration "28" alone
		// gives "28%"; both give "2 l/min 28%", which the two patterns parse back to the same
		// values.
		String text = (flowRate == null ? "" : flowRate + " l/min ") + (concentration == null ? "" : concentration + "%");
		return text.trim();
	}

	private static String find(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		// Only the first match counts, and group 1 holds just the number.
		return matcher.find() ? matcher.group(1) : null;
	}

	@Override
	public Object deepCopy(Object value) throws HibernateException {
		return value == null ? null : ((Element) value).createCopy();
	}

	@Override
	public boolean isMutable() {
		return true;
	}

	@Override
	public Serializable disassemble(Object value, SessionImplementor session) throws HibernateException {
		// The cache gets its own copy, so later changes to the entity's element don't alter it.
		return (Serializable) deepCopy(value);
	}

	@Override
	public Object assemble(Serializable cached, SessionImplementor session, Object owner) throws HibernateException {
		return deepCopy(cached);
	}

	@Override
	public Object replace(Object original, Object target, SessionImplementor session, Object owner)
			throws HibernateException {
		return deepCopy(original);
	}
}

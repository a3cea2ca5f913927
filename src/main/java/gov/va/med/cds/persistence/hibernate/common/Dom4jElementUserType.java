/*
 * Turns one VARCHAR column into a dom4j Element when Hibernate loads a row: the text is parsed and
 * its root element returned, while binding a value for a write always fails. Snapshots, cache
 * entries and merged values come from deepCopy through createCopy, so each holds its own element
 * rather than the one the entity holds.
 */
package gov.va.med.cds.persistence.hibernate.common;

import gov.va.med.cds.exception.ErrorCodeEnum;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.UserType;

/**
 * Read-only type of a column holding an XML element as text, e.g. the rows of the lookup queries
 * VistaLabTestsUserType runs (a return-scalar of this type): each value is read as a detached
 * dom4j Element, or null for NULL.
 */
public class Dom4jElementUserType implements UserType {

	public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner)
			throws HibernateException, SQLException {
		String xml = rs.getString(names[0]);
		if (xml == null) {
			return null;
		}
		try {
			// Detaching leaves the root without a parent document, so it can be added to another
			// tree.
			return DocumentHelper.parseText(xml).getRootElement().detach();
		} catch (DocumentException e) {
			// Text that isn't well-formed XML fails the whole load as a HibernateException.
			throw new HibernateException(e);
		}
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session)
			throws HibernateException, SQLException {
		throw new UnsupportedOperationException(new MethodNotImplementedException(ErrorCodeEnum.METHOD_NOT_IMPLEMENTED,
				getClass().getName()));
	}

	public int[] sqlTypes() {
		return new int[] { Types.VARCHAR };
	}

	public Class<Element> returnedClass() {
		return Element.class;
	}

	public boolean equals(Object x, Object y) throws HibernateException {
		// Compares references, not XML: two elements parsed from the same text are unequal.
		return x == y;
	}

	public int hashCode(Object x) throws HibernateException {
		return x == null ? 0 : x.hashCode();
	}

	public Object deepCopy(Object value) throws HibernateException {
		// Null stays null; otherwise the element is copied together with its children.
		return value == null ? null : ((Element) value).createCopy();
	}

	public boolean isMutable() {
		return true;
	}

	public Serializable disassemble(Object value) throws HibernateException {
		return (Serializable) deepCopy(value);
	}

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return deepCopy(cached);
	}

	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return deepCopy(original);
	}
}

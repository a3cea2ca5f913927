/*
 * Maps one string column to an HL72PersonName, for reads only. nullSafeGet reads the first named
 * column, parses it with VistaPersonName and copies each non-empty component into a new
 * HL72PersonName. nullSafeSet, setPropertyValue and getPropertyValue throw
 * UnsupportedOperationException. The type reports itself immutable, and deepCopy, replace,
 * assemble and disassemble pass the same reference through. Equality is by reference, and hashing
 * delegates to the value's own hashCode.
 */
package gov.va.med.cds.persistence.hibernate.common;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.template.generated.basedatatypes.HL72PersonName;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.hibernate.usertype.CompositeUserType;

/**
 * Custom user type that converts a String value from the database to a HL72PersonName object.
 */
public class VistaPersonNameUserType implements CompositeUserType {

    /**
     * Only aNames[0] is read. The result is null when the result set is null, when the column is
     * SQL NULL, or when the parsed VistaPersonName reports no name components.
     */
    @Override
    public Object nullSafeGet(final ResultSet aResultSet, final String[] aNames, final SessionImplementor aSession,
            final Object anOwner) throws HibernateException, SQLException {

        VistaPersonName vistaPersonName = null;
        HL72PersonName hl7PersonName = null;

        String columnValue = null;

        if (aResultSet != null) {
            // Get the value from the result set.
            columnValue = aResultSet.getString(aNames[0]);

            // Parse the column value into a VistaPersonName if it is not null.
            if (columnValue != null) {
                vistaPersonName = new VistaPersonName(columnValue);

                // Return a new HL72PersonName object if the VistaPersonName has name components.
                if (vistaPersonName.hasNameComponents()) {
                    hl7PersonName = new HL72PersonName();
                    // Each component is checked for both null and the empty string before it is
                    // copied, so an empty part leaves that HL72PersonName setter uncalled instead
                    // of storing "".
                    if (vistaPersonName.getPrefix() != null && vistaPersonName.getPrefix().length() != 0) {
                        hl7PersonName.setPrefix(vistaPersonName.getPrefix());
                    }
                    if (vistaPersonName.getGiven() != null && vistaPersonName.getGiven().length() != 0) {
                        hl7PersonName.setGiven(vistaPersonName.getGiven());
                    }
                    if (vistaPersonName.getMiddle() != null && vistaPersonName.getMiddle().length() != 0) {
                        hl7PersonName.setMiddle(vistaPersonName.getMiddle());
                    }
                    if (vistaPersonName.getFamily() != null && vistaPersonName.getFamily().length() != 0) {
                        hl7PersonName.setFamily(vistaPersonName.getFamily());
                    }
                    if (vistaPersonName.getSuffix() != null && vistaPersonName.getSuffix().length() != 0) {
                        hl7PersonName.setSuffix(vistaPersonName.getSuffix());
                    }
                    if (vistaPersonName.getTitle() != null && vistaPersonName.getTitle().length() != 0) {
                        hl7PersonName.setTitle(vistaPersonName.getTitle());
                    }
                }
            }
        }

        // Still null on every path where no HL72PersonName was created.
        return hl7PersonName;
    }

    /**
     * Not supported!
     */
    @Override
    public void nullSafeSet(final PreparedStatement aPreparedStatement, final Object anObj, final int index,
            final SessionImplementor aSession) throws HibernateException, SQLException {

        // Writing is not supported, so any insert or update that binds this property fails here
        // with a MethodNotImplementedException as the cause.
        throw new UnsupportedOperationException(new MethodNotImplementedException(ErrorCodeEnum.METHOD_NOT_IMPLEMENTED,
                getClass().getName()));
    }

    @Override
    public boolean isMutable() {

        // Declared immutable, which matches deepCopy, replace and assemble returning the same
        // instance rather than a copy.
        return false;
    }

    @Override
    public Object replace(final Object anOriginal, final Object aTarget, final SessionImplementor aSession,
            final Object anOwner) throws HibernateException {

        // On merge, the detached value's reference is reused as is.
        return anOriginal;
    }

    @Override
    public void setPropertyValue(final Object aComponent, final int aProperty, final Object anObj)
            throws HibernateException {

        // Components cannot be set through Hibernate, consistent with the read-only mapping.
        throw new UnsupportedOperationException(new MethodNotImplementedException(ErrorCodeEnum.METHOD_NOT_IMPLEMENTED,
                getClass().getName()));
    }

    @Override
    public Object assemble(final Serializable aCached, final SessionImplementor aSession, final Object anOwner)
            throws HibernateException {
        // The cached form is the object itself, mirroring disassemble below.
        return aCached;
    }

    @Override
    public Object deepCopy(final Object anObj) throws HibernateException {
        return anObj;
    }

    @Override
    public Serializable disassemble(final Object anObj, final SessionImplementor aSession) throws HibernateException {
        // This cast needs the value to be Serializable to enter the second-level cache.
        return (Serializable) anObj;
    }

    /**
     * Identity comparison; a null first argument equals only a null second one.
     */
    @Override
    public boolean equals(final Object aX, final Object aY) throws HibernateException {
        if (aX == null) {
            return aY == null;
        }
        // Two separately built HL72PersonName objects with identical components still compare
        // unequal here.
        return aX == aY;
    }

    @Override
    public String[] getPropertyNames() {
        // A single unnamed property, typed as STRING below, matches the one column that
        // nullSafeGet reads.
        return new String[] { "" };
    }

    @Override
    public Type[] getPropertyTypes() {
        return (new Type[] { StandardBasicTypes.STRING });
    }

    @Override
    public Object getPropertyValue(final Object aComponent, final int aProperty) throws HibernateException {
        // Component values cannot be read back through Hibernate either.
        throw new UnsupportedOperationException(new MethodNotImplementedException(ErrorCodeEnum.METHOD_NOT_IMPLEMENTED,
                getClass().getName()));
    }

    @Override
    public int hashCode(final Object anObj) throws HibernateException {
        if (anObj == null) {
            // A null value hashes to 0, consistent with equals treating two nulls as equal.
            return 0;
        }
        return anObj.hashCode();
    }

    @Override
    public Class returnedClass() {
        // This is the type that nullSafeGet builds and returns.
        return HL72PersonName.class;
    }

}

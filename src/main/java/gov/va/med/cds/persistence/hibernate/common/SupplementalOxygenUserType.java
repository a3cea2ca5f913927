/*
 * Supplies supplemental oxygen values through the shared abstract type, passing false to its
 * constructor and reporting this class as the returned class.
 */
package gov.va.med.cds.persistence.hibernate.common;

/**
 * Hibernate user type for supplemental oxygen values.
 * 
 */
public class SupplementalOxygenUserType extends SupplementalOxygenUserAbstractType {

	public SupplementalOxygenUserType() {
        super(false);
    }

	@SuppressWarnings("rawtypes")
	@Override
	public Class returnedClass() {
		return SupplementalOxygenUserType.class;
	}
}

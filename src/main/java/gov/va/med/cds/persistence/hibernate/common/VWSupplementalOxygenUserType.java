package gov.va.med.cds.persistence.hibernate.common;

/**
 * Hibernate user type for supplemental oxygen values, view variant.
 * 
 */
public class VWSupplementalOxygenUserType extends SupplementalOxygenUserAbstractType {

	public VWSupplementalOxygenUserType() {
        // Passes true to the shared base; SupplementalOxygenUserType passes false.
        super(true);
    }

	@SuppressWarnings("rawtypes")
	@Override
	public Class returnedClass() {
		// Returns this user type's own class as the mapped class.
		return VWSupplementalOxygenUserType.class;
	}
}

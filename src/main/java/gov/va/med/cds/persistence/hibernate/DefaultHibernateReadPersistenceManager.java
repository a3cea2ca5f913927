/*
 * Reads clinical data through the shared Hibernate read path. It adds one condition to
 * applicability: a patient-centric filter also needs at least one person identifier. Query work
 * comes from the strategy, using a session factory looked up by template ID and identifiers
 * written as "facility/identity".
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.PersistenceException;
import gov.va.med.cds.persistence.QueryStrategyInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Default persistence manager that uses Hibernate for reading clinical data.
 */
public class DefaultHibernateReadPersistenceManager extends AbstractReadHibernatePersistenceManager {
	
	@Override
	public boolean isApplicable(EntryFilterInterface aEntryFilter, List<PersonIdentifierInterface> personIdentifiers) throws PersistenceException{		
		// The size check is reached only for patient-centric filters, so non-patient filters pass
		// on the rules alone.
		return (super.isApplicable(aEntryFilter,personIdentifiers) && ((aEntryFilter.isPatientCentricFilter() == false)|| (personIdentifiers.size()> 0)));
	}	
		
	@Override
	protected List<QueryWorkInterface> createQueryWork(	QueryStrategyInterface queryStrategy,EntryFilterInterface entryFilter, List<PersonIdentifierInterface> personIdentifiers, Class<?> pointInTimeUserType, String siteId, JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller) {					
		// The session factory is chosen per template ID, and person identifiers reach the strategy
		// as strings rather than objects.
		return queryStrategy.createQueryWork(getSessionFactory(entryFilter.getTemplateId()),entryFilter,concatenatePersonIdentifiers(personIdentifiers),pointInTimeUserType, siteId, marshallerUnmarshaller);
	}
	
	/**
	 * Formats each person identifier as "assigningFacility/identity".
	 */
	private List<String> concatenatePersonIdentifiers(List<PersonIdentifierInterface> personIdentifiers) {
		List<String> concatenatedPersonIdentifiers = new ArrayList<String>();
		if (personIdentifiers != null) {
			for (PersonIdentifierInterface pid : personIdentifiers) {
				// For example, facility "500" and identity "123" become "500/123"; a null list
				// gives an empty result.
				concatenatedPersonIdentifiers.add(String.format("%s/%s", pid.getAssigningFacility(),pid.getIdentity()));
			}
		}
		return concatenatedPersonIdentifiers;
	}
	
	@Override
	public String getSiteIdentifier() {		
		// Just returns the inherited value.
		return super.getSiteIdentifier();
	}
	
}

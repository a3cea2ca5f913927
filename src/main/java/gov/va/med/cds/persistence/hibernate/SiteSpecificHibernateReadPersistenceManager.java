package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.PersistenceException;
import gov.va.med.cds.persistence.QueryStrategyInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;
import gov.va.med.cds.persistence.ReadException;
import gov.va.med.cds.persistence.hibernate.common.VistaPreQueryExecutionInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Required;

/** 
 * Used when a query is to be performed against a single site.  Determines
 * whether a query applies to a particular site and if so, if the patient
 * identifiers match the site.
 * 
 *
 */
public class SiteSpecificHibernateReadPersistenceManager 
	extends DefaultHibernateReadPersistenceManager
{
	/**
	 * When null, patient identifiers pass through handlePatientIdentifiers unchanged.
	 */
	private Map<String, VistaPreQueryExecutionInterface> vistaPreQueryExecutionMap;
	
	
	/** 
	 * Overridden to add a configured-site identifier match to the
	 * inherited applicability check.
	 * 
	 */
	@Override
	public boolean isApplicable(EntryFilterInterface entryFilter,
			List<PersonIdentifierInterface> personIdentifiers) 
		throws PersistenceException
	{
		// Short-circuits, so the site match is only checked when the inherited check passes.
		return 	super.isApplicable(entryFilter, personIdentifiers) &&
				this.containsSiteIdentifier(personIdentifiers, entryFilter);
	}
	
	
	/** 
	 * Overridden to throw a read exception if there is no match for the site identifier
	 */
	@Override
	protected List<QueryWorkInterface> createQueryWork(QueryStrategyInterface queryStrategy,
			EntryFilterInterface entryFilter, List<PersonIdentifierInterface> personIdentifiers,
			Class<?> pointInTimeUserType, String siteId,
			JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller)
		throws PersistenceException
	{
	    // Stays null for filters that are not patient-centric, and the query work receives null
	    // identifiers.
	    List<String> patientIdentifiers = null;
	    
		// get session from the session factory
	    SessionFactory sessionFactory = this.getSessionFactory(entryFilter.getTemplateId());
	    
	    if (entryFilter.isPatientCentricFilter()){
		    List<String> sitePatients = findSitePatients(personIdentifiers);
		    // The session serves only the pre-query, so it is closed right after it.
		    Session session = sessionFactory.openSession();
		    try {
		    	patientIdentifiers = 
		    		this.handlePatientIdentifiers(session, entryFilter, sitePatients);
		    } finally {
		    	session.close();
		    }
	    }
	    
		return queryStrategy.createQueryWork(
				sessionFactory,
				entryFilter, 
				patientIdentifiers, 
				pointInTimeUserType,
				siteId,
				marshallerUnmarshaller);		
	}
	
	
	/**
	 * Returns only the identity part of identifiers whose assigning facility equals the configured
	 * site. Throws ReadException when the input is null or empty, or when nothing matches.
	 */
	private List<String> findSitePatients(List<PersonIdentifierInterface> personIdentifiers){
		List<String> sitePatients = new ArrayList<String>();
		if (personIdentifiers == null || personIdentifiers.size() == 0){
			throw new ReadException(ErrorCodeEnum.READ_PERSISTENCE_MGR_NULL_PERSON_IDENTIFIERS_LIST, this.managerIdentifier);
		}
		
		for (PersonIdentifierInterface personIdentifier : personIdentifiers){
			if (siteIdentifier.equals(personIdentifier.getAssigningFacility())){
				sitePatients.add(personIdentifier.getIdentity());
			}
		}
		
		if (sitePatients.size() == 0){
			throw new ReadException(ErrorCodeEnum.READ_PERSISTENCE_MGR_NO_PERSON_WITH_SITE_ID, this.siteIdentifier);
		}
		
		return sitePatients;
	}
	
	
	/**
	 * A patient assigned to this site matches first. Failing that, a site-centric filter whose
	 * facility ID equals this site also matches.
	 */
	private boolean containsSiteIdentifier(
			List<PersonIdentifierInterface> personIdentifiers, EntryFilterInterface entryFilter){
		if (personIdentifiers != null){
			for (PersonIdentifierInterface personIdentifier : personIdentifiers){
				if (this.siteIdentifier.equals(personIdentifier.getAssigningFacility())){
					return true;
				}
			}
		}
		
		// No patient matches the site. Try using the site centric facility id instead
		if (entryFilter.isSiteCentricFilter()){
			String siteIdentifier = this.getSiteIdentifier();
			if (siteIdentifier != null && siteIdentifier.equals(entryFilter.getFacilityId())){
				return true;
			}
		
		}
		
		return false;
	}
	
	/** 
	 * Implemented to return the identifier that matches
	 * configured site.
	 * @see gov.va.med.cds.persistence.ReadPersistenceManagerInterface#getSiteIdentifier()
	 */
	@Override
	public String getSiteIdentifier() 
	{
		return this.siteIdentifier;
	}

	
	
	/**
	 * The patient identifiers used by the query are adjusted by the
	 * VistaPreQueryExecutionInterface implementation registered for the
	 * filter's template ID and domain entry point, if any.
	 */
	@SuppressWarnings("unchecked")
	protected List handlePatientIdentifiers(Session session, 
            EntryFilterInterface entryFilter, List patientIdentifiers)
            	throws ReadException
	{
		if (vistaPreQueryExecutionMap != null)
		{
    		// Get the VistaPreQueryExecutionInterface implementation that is
	    	// registered for this filter's template ID and domain entry point
		    VistaPreQueryExecutionInterface vistaPreQueryExecutor = 
		    	vistaPreQueryExecutionMap.get(
		    			entryFilter.getTemplateId() + "-" + 
		    			entryFilter.getDomainEntryPoint());
		    if (vistaPreQueryExecutor != null)
		    {
		    	// The executor's list replaces the incoming identifiers entirely.
		    	return vistaPreQueryExecutor.getRowIds(session, entryFilter, patientIdentifiers);
		    }
		}
		return patientIdentifiers;
	}

	/**
	 * Maps "templateId-domainEntryPoint" keys to the pre-query executors that
	 * adjust the patient identifier list.
	 *  
	 * @param vistaPreQueryExecutionMap
	 */
	@Required
	public void setVistaPreQueryExecutionMap(
			Map<String, VistaPreQueryExecutionInterface> vistaPreQueryExecutionMap) 
	{
		this.vistaPreQueryExecutionMap = vistaPreQueryExecutionMap;
	}


	
}

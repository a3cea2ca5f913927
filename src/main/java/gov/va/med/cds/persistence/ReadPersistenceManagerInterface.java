package gov.va.med.cds.persistence;

import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.filter.EntryFilterInterface;

import java.util.List;

import org.dom4j.Document;

/**
 * isApplicable decides whether this manager takes part in a query. getSiteIdentifier gives the
 * site it is tied to.
 */
public interface ReadPersistenceManagerInterface extends PersistenceManagerInterface {
	
	/**
	 * Perform a query for data using the provided EntryFilterInterface and 
	 * List<PersonIdentifierInterface>.
	 * 
	 * @param entryFilter - EntryFilterInterface
	 * @param personIdentifiers - List<PersonIdentifierInterface>
	 * @param applicationName - application name of the filter's template
	 * @return - Xml Document root node result.
	 * @throws PersistenceException
	 */
	Document performReadOnClinicalData(EntryFilterInterface entryFilter, List<PersonIdentifierInterface> personIdentifiers, String applicationName) throws PersistenceException;
	
	/**
	 * Tells whether this Read Persistence Manager can perform the query
	 * for the given EntryFilterInterface and List<PersonIdentifierInterface>.
	 * 
	 * @param entryFilter EntryFilterInterface
	 * @param personIdentifiers List<PersonIdentifierInterface>
	 * @return boolean
	 * @throws PersistenceException
	 */
	boolean isApplicable(EntryFilterInterface entryFilter, List<PersonIdentifierInterface> personIdentifiers) throws PersistenceException;
	
	/**
	 * Site identifier of this manager, separate from the siteId passed per read.
	 */
	String getSiteIdentifier();
}

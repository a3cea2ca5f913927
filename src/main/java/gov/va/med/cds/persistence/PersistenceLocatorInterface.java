package gov.va.med.cds.persistence;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.filter.EntryFilterInterface;

import java.util.List;

/**
 * Chooses managers for a request. Writes get a single manager per entry point, or an exception.
 * Queries get a list, so one read may involve several managers.
 */
public interface PersistenceLocatorInterface {
	 
    /**
     * Method to return a WritePersistenceManager.
     * <p>This is used when calling in to perform a 
     * Create, Update, Append, or Delete operation
     * on clinical domain data.
     * 
     * @param domainEntryPoint the domain entry point of the data to be written.
     * @return WritePersistenceManagerInterface
     * @throws PersistenceException
     */
	public WritePersistenceManagerInterface getWritePersistenceManager(DomainEntryPoint domainEntryPoint) throws PersistenceException;
	
    /**
     * Method to return a list of ReadPersistenceManagers.
     * <p>This is used when calling in to perform 
     * query operations on clinical domain data.
     * Any PersistenceManager that is deemed appropriate to 
     * return will be returned in a List<ReadPersistenceManagerInterface>.
     * 
     * @param entryFilter EntryFilterInterface containing the fully qualified class for Entry desired.
     * @param personIdentifiers List<PersonIdentifierInterface> containing identifiers for the patient.
     * @return List<ReadPersistenceManagerInterface>
     */
	public List<ReadPersistenceManagerInterface> getReadPersistenceManagers(EntryFilterInterface entryFilter, List<PersonIdentifierInterface> personIdentifiers);
	
}

package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.clinicaldata.Operation;
import gov.va.med.cds.persistence.PersistenceException;
import gov.va.med.cds.template.generated.clinicaldata.Patients;

import org.hibernate.Session;

/**
 * Writes census survey responses with a session that the caller supplies, so the caller owns the
 * transaction and the session's lifetime.
 */
public interface CensusResponsePersistenceManagerInterface {
	
	/**
	* Persist census response into HDR
	* 
	* @param aTemplateId
	* @param aRequestId
	* @param aOperation
	* @param domainEntryPoint
	* @param session
	* @param censusIDs
	* @param patients
	* @throws PersistenceException
	*/
	  public String persistCensusResponse(String aTemplateId,String aRequestId, Operation aOperation, DomainEntryPoint domainEntryPoint, Session session, CensusIDs censusIDs, Patients patients) throws PersistenceException;
	  
}

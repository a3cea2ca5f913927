/*
 * Contract for managers that write clinical or patient data for a template and operation, each
 * returning a String. isApplicable lets a caller check whether a manager accepts a given data
 * object.
 */
package gov.va.med.cds.persistence;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.clinicaldata.Operation;

public interface WritePersistenceManagerInterface extends PersistenceManagerInterface {
	
    String performCUADOnClinicalData(String templateId, Operation operation, Object clinicalDataObject, DomainEntryPoint domainEntryPoint) throws PersistenceException;
    
    /**
     * Unlike the clinical variant, this one also takes a request id.
     */
    String performCUADOnPatientsData(String templateId, String requestId, Operation operation, Object data, DomainEntryPoint domainEntryPoint) throws PersistenceException;
	
    boolean isApplicable(Object clinicalDataObject) throws PersistenceException;
}

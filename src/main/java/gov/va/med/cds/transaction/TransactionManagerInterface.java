/*
 * Declares the clinical data entry points: filter-driven reads that return result documents, and
 * writes by operation and template id that return identifier elements or, for VistA, result
 * documents.
 */
package gov.va.med.cds.transaction;

import gov.va.med.cds.clinicaldata.Operation;
import gov.va.med.cds.filter.CdsFilterInterface;
import gov.va.med.cds.persistence.PersistenceException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public interface TransactionManagerInterface {
	public List<Document> performReadOnClinicalData(CdsFilterInterface filter) throws PersistenceException;
	public List<Document> performReadOnClinicalData(String templateId, String requestId, CdsFilterInterface filter) throws PersistenceException;
	public List<Element> performCUADOnClinicalData(Operation operation, Document clinicalData, String templateId, String requestId) throws PersistenceException;
	public List<Document> performCUADVistAData(Operation operation, Document clinicalData, String templateId, String requestId) throws PersistenceException;
	
}

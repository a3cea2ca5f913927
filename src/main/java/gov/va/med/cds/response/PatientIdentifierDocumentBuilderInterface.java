package gov.va.med.cds.response;

import gov.va.med.cds.filter.CdsFilterInterface;

import org.dom4j.Document;

/**
 * Interface used by the Patient Identifiers domain service to build a document
 * with a list of all patient identifiers (ICNs and EDIPIs) that are in use by 
 * all patients associated with the requested cohort. 
 */
public interface PatientIdentifierDocumentBuilderInterface {

	/**
	 * Build a document with a list of ICNs and EDIPIs of the patients. No other
	 * patient data is to be returned.
	 * 
	 * @param filter
	 * @param templateId
	 * @param requestId
	 * @return document with a list of patient identifiers associated with the cohort
	 */
	Document createPatientWithIdentifiersDocument(CdsFilterInterface filter, String templateId, String requestId);
}

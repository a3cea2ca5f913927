package gov.va.med.cds.internal;

import java.util.List;

import org.dom4j.Document;

/**
 * Declares the synchronous clinical data operations: a filtered read that returns a list of
 * documents, four single-document writes (create, update, delete, append), and a create that
 * returns a list.
 */
public interface ClinicalDataServiceSynchronousInternalInterface {
	List<Document> readClinicalData(String filterRequest, String filterId, String templateId, String requestId);

	Document createClinicalData(String createRequest,
			String templateId, String requestId);

	// Used for VistA data writes
	List<Document> writeClinicalData(String createRequest,
			String templateId, String requestId);

	Document updateClinicalData(String updateRequest,
			String templateId, String requestId);

	Document deleteClinicalData(String deleteRequest,
			String templateId, String requestId);

	Document appendClinicalData(String appendRequest,
			String templateId, String requestId);

}

package gov.va.med.cds.clinicaldata.vhim400;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Builds and navigates the CDS response ("out") document of a template.
 */
public interface ClinicalDataResponseInterface {

	/**
	 * @return a document with the template id and request id, for results that have no data
	 */
	public Document buildEmptyClinicalDocument(String templateId, String requestId);

	/**
	 * @return a document with the template id, request id and an empty patient, the clinical root
	 */
	public Document buildEmptyClinicalDocumentWithPatient(String templateId, String requestId);

	/**
	 * @return a document with the template id and request id and no patient, the base of error
	 *         documents
	 */
	public Document buildEmptyClinicalDocumentWithoutPatient(String templateId, String requestId);

	/**
	 * @return the element that the clinical records are added to
	 */
	public Element getClinicalRoot(Document clinicalDocument);

	/**
	 * @return the named child of the document's root, or null
	 */
	public Element getChildElement(Document clinicalDocument, String childName);

	/**
	 * @return the named child of the document's root, added when absent and create is true
	 */
	public Element getChildElement(Document clinicalDocument, String childName, boolean create);

	/**
	 * The templateId child of the root, or null when absent.
	 */
	public Element getTemplateId(Document clinicalDocument);

	/**
	 * The requestId child of the root, or null when absent.
	 */
	public Element getRequestId(Document clinicalDocument);

	/**
	 * The requested national id under the clinical root, or null when the root or the id is
	 * absent.
	 */
	public Element getRequestedNationalId(Document clinicalDocument);

	/**
	 * Adds the national id under the clinical root and answers the element added.
	 */
	public Element addRequestedNationalId(Document clinicalDocument, String nationalId);

	/**
	 * @return the template id of the documents that carry only errors
	 */
	public String getErrorResponseTemplateId();
}

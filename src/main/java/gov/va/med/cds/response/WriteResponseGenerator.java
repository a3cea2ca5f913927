package gov.va.med.cds.response;

import gov.va.med.cds.clinicaldata.vhim400.ClinicalDataResponseInterface;
import gov.va.med.cds.exceptionframework.ExceptionHandler;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Builds the write responses: on success the template's document with the identifiers of the
 * written records under the patient, on failure the error document of ExceptionHandler.
 */
public class WriteResponseGenerator implements WriteResponseGeneratorInterface {

	private ClinicalDataResponseInterface clinicalDataResponse;

	public Document generateSuccessfulWriteResponse(String templateId, String requestId,
			List<Element> identifierElements) {
		Document response = clinicalDataResponse.buildEmptyClinicalDocumentWithPatient(templateId, requestId);
		Element patient = clinicalDataResponse.getClinicalRoot(response);
		for (Element identifier : identifierElements) {
			// Copies are added so the given identifiers stay in their own trees, because dom4j
			// rejects an element that has a parent.
			patient.add(identifier.createCopy());
		}
		return response;
	}

	/**
	 * Adds recordIdentifier/identity, holding the identifier value (empty when there is none), to
	 * the parent and returns it.
	 */
	public Element generateIdentifierElement(String identifierValue, Element parentElement) {
		Element recordIdentifier = parentElement.addElement("recordIdentifier");
		// A null value becomes empty text, so identity is always present.
		recordIdentifier.addElement("identity").setText(identifierValue == null ? "" : identifierValue);
		return recordIdentifier;
	}

	/**
	 * @param errorDocument the prepared write request, which the error section is added to; when
	 *            null a fresh error document is built
	 * @param applicationName the application the response is for
	 */
	public Document generateWriteErrorResponse(String templateId, String requestId, Exception exception,
			Document errorDocument, String applicationName) {
		// All arguments, the null error document included, are handled by ExceptionHandler.
		return ExceptionHandler.handleException(errorDocument, exception, templateId, requestId, applicationName);
	}

	public void setClinicalDataResponse(ClinicalDataResponseInterface clinicalDataResponse) {
		this.clinicalDataResponse = clinicalDataResponse;
	}
}

package gov.va.med.cds.response;

import gov.va.med.cds.clinicaldata.vhim400.ClinicalDataResponseInterface;
import gov.va.med.cds.filter.CdsFilterInterface;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Builds the patient document of a read from the filter: the requested national id, the
 * requested EDIPI (requestedEdipi), and the resolved (resultantIdentifiers) and excluded
 * (requestedExcludedIdentifiers) identifiers, all under the patient.
 */
public class PatientIdentifierDocumentBuilder implements PatientIdentifierDocumentBuilderInterface {

	private ClinicalDataResponseInterface clinicalDataResponse;

	public Document createPatientWithIdentifiersDocument(CdsFilterInterface filter, String templateId,
			String requestId) {
		Document document = clinicalDataResponse.buildEmptyClinicalDocumentWithPatient(templateId, requestId);
		if (filter.getNationalId() != null) {
			// The national id is added only when the filter has one.
			clinicalDataResponse.addRequestedNationalId(document, filter.getNationalId().getText());
		}
		Element patient = clinicalDataResponse.getClinicalRoot(document);
		if (filter.getEdipi() != null) {
			// appendContent adds a copy of the EDIPI element's content, not the element itself.
			patient.addElement("requestedEdipi").appendContent(filter.getEdipi());
		}
		for (Element identifier : filter.getResolvedIdentifiers()) {
			// Copies are added because an element with a parent cannot be added elsewhere, and the
			// filter keeps its own. Resolved identifiers come before excluded ones.
			patient.add(identifier.createCopy());
		}
		for (Element identifier : filter.getExcludedIdentifiers()) {
			patient.add(identifier.createCopy());
		}
		return document;
	}

	public void setClinicalDataResponse(ClinicalDataResponseInterface clinicalDataResponse) {
		this.clinicalDataResponse = clinicalDataResponse;
	}
}

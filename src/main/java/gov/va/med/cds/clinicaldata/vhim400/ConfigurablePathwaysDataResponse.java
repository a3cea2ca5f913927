package gov.va.med.cds.clinicaldata.vhim400;

import org.dom4j.Document;

/**
 * A Pathways response document, configured per template or filter id: the root element, the
 * path from the root to the patient (for example "patients/patient") and the template id of its
 * error-only documents. It is navigated like the CDS document, so aggregators and assemblers can
 * use it too.
 */
public class ConfigurablePathwaysDataResponse extends ClinicalDataResponse400 implements PathwaysDataResponseInterface {

	public ConfigurablePathwaysDataResponse() {
		// Only the error template id differs by default; root, namespace and patient path stay
		// those of the CDS document until set.
		errorResponseTemplateId = "PathwaysResponse400";
	}

	public Document buildEmptyPathwaysDocumentWithoutPatient(String templateId, String requestId) {
		return buildEmptyClinicalDocumentWithoutPatient(templateId, requestId);
	}

	@Deprecated
	public Document buildEmptyPathwaysDocumentWithPatient(String templateId, String requestId) {
		return buildEmptyClinicalDocumentWithPatient(templateId, requestId);
	}

	/**
	 * @param rootElementName the root's name, as prefix:localName
	 */
	public void setRootElementName(String rootElementName) {
		this.rootElementName = rootElementName;
	}

	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}

	/**
	 * @param patientPath the steps from the root to the patient, separated by '/'
	 */
	public void setPatientPath(String patientPath) {
		// A leading or doubled '/' gives an empty step, so the path must have neither;
		// "patients/patient" gives two steps and the patient name "patient".
		this.patientPath = patientPath.split("/");
	}

	public void setErrorResponseTemplateId(String errorResponseTemplateId) {
		this.errorResponseTemplateId = errorResponseTemplateId;
	}
}

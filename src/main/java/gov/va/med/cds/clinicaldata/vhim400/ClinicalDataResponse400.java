package gov.va.med.cds.clinicaldata.vhim400;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The VHIM 4.00 CDS response ("out") document: a prefixed ClinicalData root in the clinicaldata
 * namespace with the unqualified children templateId, requestId, patient and errorSection. The
 * clinical records are added under the patient; the requested national id sits in the patient.
 */
public class ClinicalDataResponse400 implements ClinicalDataResponseInterface {

	/**
	 * The namespace URI is this literal text, the same as the root's prefix.
	 */
	public static final String CLINICAL_DATA_NAMESPACE = "clinicaldata";

	private static final String TEMPLATE_ID = "templateId";
	private static final String REQUEST_ID = "requestId";
	private static final String PATIENT = "patient";
	private static final String REQUESTED_NATIONAL_ID = "requestedNationalId";

	/**
	 * The root of the documents built here, as prefix:localName in its namespace.
	 */
	protected String rootElementName = "clinicaldata:ClinicalData";

	protected String namespaceUri = CLINICAL_DATA_NAMESPACE;

	/**
	 * Steps from the root to the patient, the clinical root.
	 */
	protected String[] patientPath = { PATIENT };

	protected String errorResponseTemplateId = "CdsResponse400";

	/**
	 * The template's document with an empty patient.
	 */
	public Document buildEmptyClinicalDocument(String templateId, String requestId) {
		// Same as the document with a patient, so an empty result still carries the clinical root.
		return buildEmptyClinicalDocumentWithPatient(templateId, requestId);
	}

	public Document buildEmptyClinicalDocumentWithPatient(String templateId, String requestId) {
		Document document = buildEmptyClinicalDocumentWithoutPatient(templateId, requestId);
		getChildElement(document, patientName(), true);
		return document;
	}

	public Document buildEmptyClinicalDocumentWithoutPatient(String templateId, String requestId) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(QName.get(rootElementName, namespaceUri));
		// Null ids become empty text, so both elements are always present, ahead of the patient.
		root.addElement(TEMPLATE_ID).setText(templateId == null ? "" : templateId);
		root.addElement(REQUEST_ID).setText(requestId == null ? "" : requestId);
		return document;
	}

	public Element getClinicalRoot(Document clinicalDocument) {
		return getChildElement(clinicalDocument, patientName());
	}

	public Element getChildElement(Document clinicalDocument, String childName) {
		return getChildElement(clinicalDocument, childName, false);
	}

	/**
	 * The patient is found at its path; every other name is a child of the root.
	 */
	public Element getChildElement(Document clinicalDocument, String childName, boolean create) {
		// Only the patient's name, the last path step, walks the whole path: with the path
		// patients/patient, "patient" resolves to root/patients/patient.
		String[] path = childName.equals(patientName()) ? patientPath : new String[] { childName };
		Element element = clinicalDocument.getRootElement();
		for (String step : path) {
			// The first child of that name is taken when there are several.
			Element child = element.element(step);
			if (child == null) {
				if (!create) {
					return null;
				}
				// With create, every missing step is added, intermediate ones included; without it
				// the first missing step answers null.
				child = element.addElement(step);
			}
			element = child;
		}
		return element;
	}

	public Element getTemplateId(Document clinicalDocument) {
		return clinicalDocument.getRootElement().element(TEMPLATE_ID);
	}

	public Element getRequestId(Document clinicalDocument) {
		return clinicalDocument.getRootElement().element(REQUEST_ID);
	}

	public Element getRequestedNationalId(Document clinicalDocument) {
		Element patient = getClinicalRoot(clinicalDocument);
		return patient == null ? null : patient.element(REQUESTED_NATIONAL_ID);
	}

	public Element addRequestedNationalId(Document clinicalDocument, String nationalId) {
		// Creates the patient when absent and adds a new element on every call, so calling this
		// twice leaves two requested national ids.
		Element requestedNationalId = getChildElement(clinicalDocument, patientName(), true).addElement(REQUESTED_NATIONAL_ID);
		requestedNationalId.setText(nationalId);
		return requestedNationalId;
	}

	private String patientName() {
		return patientPath[patientPath.length - 1];
	}

	public String getErrorResponseTemplateId() {
		return errorResponseTemplateId;
	}
}

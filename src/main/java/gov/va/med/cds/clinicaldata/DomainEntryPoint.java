package gov.va.med.cds.clinicaldata;

import java.util.List;

import org.dom4j.Element;

/**
 * The domain entry points of the clinical data. A constant's name is the entry point name that
 * filters, templates and configuration use; its records path leads from a patient element to the
 * entry point's clinical records, or, for an entry point that VistA creates write, to the element
 * that holds them (the writer picks the records out of it by name).
 */
public enum DomainEntryPoint {

	ClinicalReminder("clinicalReminders/clinicalReminder"),
	PatientAlert("patientAlerts/patientAlert"),
	AppointmentLetter("appointmentLetters/appointmentLetter"),
	Exam2507("exam2507s/exam2507"),
	ExamRequest2507("examRequest2507s/examRequest2507"),
	LabTestPromise("labTestPromises/labTestPromise"),
	/**
	 * "." selects the patient element itself, so the patient is the one record of this entry
	 * point.
	 */
	GenericObservation("."),
	/**
	 * This path and OutpatientMedicationPromise's have no record step: they select the element
	 * that holds the records.
	 */
	CensusSurveyResponse("censusSurveyResponse"),
	PatientEnteredVitalSign("patientEnteredVitalSigns/patientEnteredVitalSign"),
	OutpatientMedicationPromise("outpatientMedicationPromises");

	private final String recordsPath;

	private DomainEntryPoint(String recordsPath) {
		this.recordsPath = recordsPath;
	}

	/**
	 * The constant name is the entry point name, so renaming a constant changes what filters and
	 * configuration must use.
	 */
	public String getName() {
		return name();
	}

	/**
	 * @param patient the patient element of a clinical data document
	 * @return the entry point's records under the patient, in document order
	 */
	@SuppressWarnings("unchecked")
	public List<Element> getClinicalRecords(Element patient) {
		// The path is relative to the patient; a patient without such records gives an empty list.
		return patient.selectNodes(recordsPath);
	}
}

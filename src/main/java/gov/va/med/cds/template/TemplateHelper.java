/*
 * Looks up, by template id, the helpers used to build a template's response and the application
 * name the template is configured with. Each of the seven maps starts empty and is replaced whole
 * by its setter, and no map depends on another, so a template may have some helpers and not
 * others.
 */
package gov.va.med.cds.template;

import gov.va.med.cds.request.ErrorSectionHelperInterface;
import gov.va.med.cds.response.PatientIdentifierDocumentBuilderInterface;
import gov.va.med.cds.response.ResponseAggregatorInterface;
import gov.va.med.cds.response.WriteResponseGeneratorInterface;
import gov.va.med.cds.response.organizer.ResponseOrganizerInterface;
import gov.va.med.cds.response.sequencer.ResponseSequencerInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * The response-processing helpers of each template, configured as maps keyed by template id; a
 * template with no entry in a map has no such helper.
 */
public class TemplateHelper implements TemplateHelperInterface {

	/**
	 * Starts as an empty map, so a lookup made before configuration returns null instead of
	 * throwing.
	 */
	private Map<String, WriteResponseGeneratorInterface> writeResponseGeneratorMap = new HashMap<String, WriteResponseGeneratorInterface>();

	private Map<String, ErrorSectionHelperInterface> errorSectionHelperMap = new HashMap<String, ErrorSectionHelperInterface>();

	private Map<String, ResponseAggregatorInterface> responseAggregatorMap = new HashMap<String, ResponseAggregatorInterface>();

	private Map<String, ResponseSequencerInterface> responseSequencerMap = new HashMap<String, ResponseSequencerInterface>();

	private Map<String, PatientIdentifierDocumentBuilderInterface> patientIdentifierDocumentBuilderMap = new HashMap<String, PatientIdentifierDocumentBuilderInterface>();

	private Map<String, ResponseOrganizerInterface> responseOrganizerMap = new HashMap<String, ResponseOrganizerInterface>();

	/**
	 * Maps a template id to its application name. ReadWork reads it for its entry filter's
	 * template and passes the name to the read persistence manager and to the exception handler.
	 */
	private Map<String, String> applicationNameMap = new HashMap<String, String>();

	/**
	 * Returns null for a template id with no entry, so a caller must check before using the
	 * helper.
	 */
	public WriteResponseGeneratorInterface getWriteResponseGenerator(String templateId) {
		return writeResponseGeneratorMap.get(templateId);
	}

	public ErrorSectionHelperInterface getErrorSectionHelper(String templateId) {
		return errorSectionHelperMap.get(templateId);
	}

	public ResponseAggregatorInterface getResponseAggregator(String templateId) {
		return responseAggregatorMap.get(templateId);
	}

	public ResponseSequencerInterface getResponseSequencer(String templateId) {
		return responseSequencerMap.get(templateId);
	}

	public PatientIdentifierDocumentBuilderInterface getPatientIdentifierDocumentBuilder(String templateId) {
		return patientIdentifierDocumentBuilderMap.get(templateId);
	}

	public ResponseOrganizerInterface getResponseOrganizer(String templateId) {
		return responseOrganizerMap.get(templateId);
	}

	/**
	 * Returns null when the template has no name. ReadWork then passes null on as the application
	 * name.
	 */
	public String getApplicationName(String templateId) {
		return applicationNameMap.get(templateId);
	}

	/**
	 * Replaces the map as a whole and keeps no earlier entries. The map must not be null, because
	 * each getter calls get on it directly.
	 */
	public void setWriteResponseGeneratorMap(Map<String, WriteResponseGeneratorInterface> writeResponseGeneratorMap) {
		this.writeResponseGeneratorMap = writeResponseGeneratorMap;
	}

	public void setErrorSectionHelperMap(Map<String, ErrorSectionHelperInterface> errorSectionHelperMap) {
		this.errorSectionHelperMap = errorSectionHelperMap;
	}

	public void setResponseAggregatorMap(Map<String, ResponseAggregatorInterface> responseAggregatorMap) {
		this.responseAggregatorMap = responseAggregatorMap;
	}

	public void setResponseSequencerMap(Map<String, ResponseSequencerInterface> responseSequencerMap) {
		this.responseSequencerMap = responseSequencerMap;
	}

	public void setPatientIdentifierDocumentBuilderMap(
			Map<String, PatientIdentifierDocumentBuilderInterface> patientIdentifierDocumentBuilderMap) {
		this.patientIdentifierDocumentBuilderMap = patientIdentifierDocumentBuilderMap;
	}

	/**
	 * Like the other setters, this one installs the given map itself, so later changes to that map
	 * show up in lookups.
	 */
	public void setResponseOrganizerMap(Map<String, ResponseOrganizerInterface> responseOrganizerMap) {
		this.responseOrganizerMap = responseOrganizerMap;
	}

	/**
	 * The application names come only from this map. There is no default name for a template left
	 * out of it.
	 */
	public void setApplicationNameMap(Map<String, String> applicationNameMap) {
		this.applicationNameMap = applicationNameMap;
	}
}

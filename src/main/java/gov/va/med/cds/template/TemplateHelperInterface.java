/*
 * Declares lookups only, with no state or order of calls. Every method takes a template id, and
 * all but getApplicationName return a helper object used in building a response.
 */
package gov.va.med.cds.template;

import gov.va.med.cds.request.ErrorSectionHelperInterface;
import gov.va.med.cds.response.PatientIdentifierDocumentBuilderInterface;
import gov.va.med.cds.response.ResponseAggregatorInterface;
import gov.va.med.cds.response.WriteResponseGeneratorInterface;
import gov.va.med.cds.response.organizer.ResponseOrganizerInterface;
import gov.va.med.cds.response.sequencer.ResponseSequencerInterface;

/**
 * Gives the response-processing helpers for one template, keyed by template id.
 */
public interface TemplateHelperInterface {

	public WriteResponseGeneratorInterface getWriteResponseGenerator(String templateId);

	public ErrorSectionHelperInterface getErrorSectionHelper (String templateId);

	public ResponseAggregatorInterface getResponseAggregator (String templateId);

	public ResponseSequencerInterface getResponseSequencer (String templateId);

	public PatientIdentifierDocumentBuilderInterface getPatientIdentifierDocumentBuilder(
			String templateId);

	public ResponseOrganizerInterface getResponseOrganizer (String templateId);

	/**
	 * Returns a plain string for the template rather than a helper object.
	 */
	public String getApplicationName (String templateId);
}

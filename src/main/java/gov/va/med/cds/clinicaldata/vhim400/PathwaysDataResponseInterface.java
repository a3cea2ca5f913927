package gov.va.med.cds.clinicaldata.vhim400;

import org.dom4j.Document;

/**
 * Builds the Pathways response document of a template or filter.
 */
public interface PathwaysDataResponseInterface {

	/**
	 * The base of error documents: the template and request ids and no patient.
	 */
	public Document buildEmptyPathwaysDocumentWithoutPatient(String templateId, String requestId);

	/**
	 * @deprecated only error documents of templates other than the default Pathways response use
	 *             it
	 */
	@Deprecated
	public Document buildEmptyPathwaysDocumentWithPatient(String templateId, String requestId);
}

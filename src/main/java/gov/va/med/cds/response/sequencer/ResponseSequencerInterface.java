package gov.va.med.cds.response.sequencer;

import org.dom4j.Document;

/**
 * Performs the final sequencing of the response before it is sent
 * back to the POA and ultimately the client. This is an opportunity to
 * perform any final response sequencing and processing by using the template
 * as a guide. 
 * 
 * Not all template may need sequencing or processing and the contract defined
 * by the template needs to be taken into account before the response is 
 * sequenced or modified for that matter.
 * 
 */
public interface ResponseSequencerInterface {
	/**
	 * Given the response text and the template id, perform useful 
	 * response text sequencing if necessary. The 'ordered' flag signals
	 * if the user wanted the response sorted or not. 
	 * @param responseText
	 * @param templateId
	 * @param ordered
	 * @return Document 
	 */
	public Document sequence(String responseText, String templateId, boolean ordered);

    /**
     * Given the response document and the template id, perform useful 
     * response text sequencing if necessary. The 'ordered' flag signals
     * if the user wanted the response sorted or not. 
     * @param templateId - the template to use to sequence the response
     * @param document - the xml document representing the response
     * @param ordered - if true, the service caller requested ordered results 
     * @return Document
     */
    public Document sequence(String templateId, Document document,  boolean ordered);

}

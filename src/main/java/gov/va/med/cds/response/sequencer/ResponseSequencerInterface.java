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
	 * response text sequencing if necessary. The 'validateReadResponse' flag signals
	 * if the sequenced response is validated against the template or not. 
	 * @param templateId
	 * @param responseText
	 * @param validateReadResponse
	 * @return Document 
	 */
	public Document sequence(String templateId, String responseText, boolean validateReadResponse);

    /**
     * Given the response document and the template id, perform useful 
     * response text sequencing if necessary. The 'validateReadResponse' flag signals
     * if the sequenced response is validated against the template or not. 
     * @param templateId - the template to use to sequence the response
     * @param document - the xml document representing the response
     * @param validateReadResponse - if true, the sequenced response is validated against the template 
     * @return Document
     */
    public Document sequence(String templateId, Document document,  boolean validateReadResponse);

}

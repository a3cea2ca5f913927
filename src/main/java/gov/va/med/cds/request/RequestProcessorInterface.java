/*
 * Entry points for template-driven clinical data operations. There is one read that takes filter
 * XML and a filter id, and five writes that each take a request document. Every call is tagged
 * with a template id and a request id and returns a dom4j Document.
 */
package gov.va.med.cds.request;

import org.dom4j.Document;

public interface RequestProcessorInterface {
    
    /**
     * The read takes the template id first, while each write below takes its request document
     * first.
     */
    public Document readClinicalData(final String aTemplateId,
            final String aFilterRequestXml,
            final String aFilterId,
            final String aRequestId);

    public Document createClinicalData(final String aCreateRequestDoc,
            final String aTemplateId,
            final String aRequestId);

    public Document updateClinicalData(final String anUpdateRequestDoc,
            final String aTemplateId,
            final String aRequestId);

    public Document createOrUpdateClinicalData(final String aCreateOrUpdateRequestDoc,
            final String aTemplateId,
            final String aRequestId);

    public Document appendClinicalData(final String anAppendRequestDoc,
            final String aTemplateId,
            final String aRequestId);

    public Document deleteClinicalData(final String aDeleteRequestDoc,
            final String aTemplateId,
            final String aRequestId);

}

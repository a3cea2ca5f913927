package gov.va.med.cds.request;

import org.dom4j.Document;

/**
 * Validates a read response Document against the given template.
 */
public interface ResponseValidatorInterface {

    /**
     * Validate a response. Input is a DOM4J Document.
     */
    public void validateReadResponse(final Document aResponse, final String aTemplateId);

}

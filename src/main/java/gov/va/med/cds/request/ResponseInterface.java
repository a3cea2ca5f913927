package gov.va.med.cds.request;

import java.io.Serializable;

/**
 * Interface for response objects returned to the client.
 */
public interface ResponseInterface extends Serializable {

    /**
     * Holds the XML text returned to the client; the object must stay Serializable.
     */
    public String getResponseXml();

    public void setResponseXml(final String responseXml);

}

/*
 * Contract for ordering a response document as an XML filter request asks.
 */
package gov.va.med.cds.response.organizer;

import org.dom4j.Document;

public interface ResponseOrganizerInterface
{
	public Document organize(String xmlFilterRequest, Document responseDocument);
}

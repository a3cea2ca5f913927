package gov.va.med.cds.response;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Interface used to generate write transaction responses for 
 * write transactions invoked at a clinical data source.
 */
public interface WriteResponseGeneratorInterface {

	/**
	 * Generate a response for a write transaction that has been successfully
	 * invoked at a clinical data source. The identifierElements list is the list
	 * of elements comprised of the business identifier for the written resource
	 * (where supplied by the system) and optionally the original business identifier
	 * for the written resource if supplied on the write request.
	 * @param templateId
	 * @param requestId
	 * @param identifierElements
	 * @return the successful write response document
	 */
	Document generateSuccessfulWriteResponse(String templateId, 
			String requestId, List<Element> identifierElements);
	
	/**
	 * Generate the identifier element (wrapped in appropriate xml structure such as
	 * ihe xid data type) to be returned in the write transaction response.
	 * @param identifierValue
	 * @param parentElement - the element where the identifier value is to be 
	 * added as a child of the parent element and prepended with an xmlns declaration
	 * @return the identifier element
	 */
	Element generateIdentifierElement(String identifierValue, Element parentElement);
	
	/**
	 * Generate the error response for the write transaction that has been invoked
	 * at a clinical data source.
	 * @param templateId
	 * @param requestId
	 * @param exception
	 * @param errorDocument
	 * @param applicationName - the application the error response is built for
	 * @return the write error response document
	 */
	Document generateWriteErrorResponse(String templateId, 
			String requestId, Exception exception, Document errorDocument,
			String applicationName);
}

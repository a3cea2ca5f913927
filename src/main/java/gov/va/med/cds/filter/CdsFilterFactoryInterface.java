/*
 * Declares factories that build a filter from a filter document, template ID and request ID,
 * optionally with a filter ID.
 */
package gov.va.med.cds.filter;

import org.dom4j.Document;

public interface CdsFilterFactoryInterface
{

	CdsFilterInterface create (Document filterDocument,String templateId, String requestId);
	
	/**
	 * Creates an instance of CdsFilterInterface
	 */
	CdsFilterInterface create (String filterId, Document filterDocument,String templateId, String requestId);

}

package gov.va.med.cds.response.organizer.strategy;

import gov.va.med.cds.response.organizer.ResponseOrganazerException;

import org.dom4j.Document;

/**
 * Callers use the returned document, which need not be the instance passed in.
 */
public interface OrderingStrategyInterface
{
	/**
	 * Orders the elements of the response document configured for the domain entry point
	 * using the given sort expression.
	 */
	public Document order(String sortExpression, String domainEntryPoint, 
			Document responseDoc) throws ResponseOrganazerException;
}

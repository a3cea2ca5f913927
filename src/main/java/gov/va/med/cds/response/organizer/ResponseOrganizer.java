/*
 * Decides from a client's XML filter request whether a response document needs ordering and, if
 * so, hands it to the injected ordering strategy. organize parses the filter text and takes the
 * entryPointFilter child of its root. It sorts only when that element has an orderBy child,
 * passing along the orderBy/xqueryExpression text and the domainEntryPoint text. Without orderBy
 * the response comes back untouched. setOrderingStrategy must be called before organize meets a
 * filter that has orderBy.
 */
package gov.va.med.cds.response.organizer;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.response.organizer.strategy.OrderingStrategyInterface;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ResponseOrganizer implements ResponseOrganizerInterface
{
	private static final String DOMAIN_ENTRY_POINT = "domainEntryPoint";
	private static final String ENTRY_POINT_FILTER = "entryPointFilter";
	private static final String XQUERY_EXPRESSION = "xqueryExpression";
	private static final String ORDER_BY = "orderBy";
	OrderingStrategyInterface orderingStrategy;
	
	@Override
	public Document organize(String xmlFilterRequest, Document responseDocument)
	{
		Element entryPointFilter = getEntryPointFilterElement(xmlFilterRequest);
		if (isSortNeeded(entryPointFilter)) {
			// elementText gives null when xqueryExpression is absent, and DefaultXQueryStrategy
			// rejects a null expression.
			String sortExpression = entryPointFilter.element(ORDER_BY).elementText(XQUERY_EXPRESSION);
			String domainEntryPoint = entryPointFilter.elementText(DOMAIN_ENTRY_POINT);
			responseDocument = orderingStrategy.order(sortExpression, domainEntryPoint, responseDocument);
		}
		
		return responseDocument;
	}

	private Element getEntryPointFilterElement(String xmlFilterRequest) {
		try 
		{
			// external entities and DTDs are not resolved for the client supplied filter
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(new StringReader(xmlFilterRequest));
			// element returns the first entryPointFilter directly under the root, or null when
			// there is none.
			return document.getRootElement().element(ENTRY_POINT_FILTER);
		} 
		catch (DocumentException e) 
		{
			// Both kinds of parse failure map to the same error code, with the raw request text as
			// the message value.
			throw new ResponseOrganazerException(ErrorCodeEnum.FILTER_PARSER_DOM_EXCEPTION, e, xmlFilterRequest);
		}
		catch (SAXException e) 
		{
			throw new ResponseOrganazerException(ErrorCodeEnum.FILTER_PARSER_DOM_EXCEPTION, e, xmlFilterRequest);
		}
	}
	
	private boolean isSortNeeded(Element entryPointFilter)
	{
		return (entryPointFilter.element(ORDER_BY) != null);
	}

	public OrderingStrategyInterface getOrderingStrategy() {
		return orderingStrategy;
	}

	public void setOrderingStrategy(OrderingStrategyInterface orderingStrategy) {
		this.orderingStrategy = orderingStrategy;
	}

}

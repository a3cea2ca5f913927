/*
 * Sorts the records of a response document with a Saxon XQuery and writes the sorted order back
 * into the document. The query is built from a record path configured per domain entry point and a
 * sort key from the client. order looks up the path in elementsToSortMap and checks the key
 * against SORT_KEY. It then converts the dom4j document to W3C DOM, runs the query over a Saxon
 * wrapper of that DOM, and moves the returned nodes in place. The Processor must be injected
 * before order is called.
 */
package gov.va.med.cds.response.organizer.strategy;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.response.organizer.ResponseOrganazerException;

import java.net.URI;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

import org.dom4j.Document;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.w3c.dom.Node;

public class DefaultXQueryStrategy implements OrderingStrategyInterface
{
	private static final String BASE_URI = "xquery:root";
	/**
	 * String.format fills this with the record path, then the sort key: "//record" and
	 * "/observationTime/literal descending" give "for $p in //record order by
	 * $p/observationTime/literal descending return $p".
	 */
	private static final String EXPRESSION = "for $p in %s order by $p %s return $p";
	// The client's sort key goes into the query only as a plain path of element or attribute names
	// below a record, optionally followed by its order, e.g. "/observationTime/literal descending".
	private static final Pattern SORT_KEY = Pattern.compile(
			"\\s*(/{1,2}@?(\\*:|[A-Za-z_][\\w.-]*:)?[A-Za-z_][\\w.-]*)+(\\s+(ascending|descending))?(\\s+empty\\s+(greatest|least))?\\s*");
	private Map<String, String> elementsToSortMap;
	private Processor saxonProcessor;

	@Override
	public Document order(String sortExpression, String domainEntryPoint,
			Document responseDoc) throws ResponseOrganazerException 
	{
		String elementsToSort = (elementsToSortMap != null)? elementsToSortMap.get(domainEntryPoint): null;
		
		// The key is pasted into the query text as is, so anything but a plain path is refused
		// here. A missing map or an unknown entry point leaves elementsToSort null and is refused
		// the same way.
		if (elementsToSort == null || sortExpression == null || !SORT_KEY.matcher(sortExpression).matches())
		{
			throw new ResponseOrganazerException(ErrorCodeEnum.XQUERY_EXPRESSION_EXCEPTION, 
					domainEntryPoint, elementsToSort, sortExpression);
		}
		
		try 
        {        	       	
        	String expression = String.format(EXPRESSION, elementsToSort, sortExpression);
     	    
     	    DocumentBuilder builder = saxonProcessor.newDocumentBuilder();    	    
     	    
     	    org.w3c.dom.Document inDocument = new DOMWriter().write(responseDoc);
     			
     	    // wrap views the same DOM nodes, so each node the query returns belongs to inDocument,
     	    // and moving it edits inDocument.
     	    XdmNode sourceDocument = builder.wrap(inDocument);
       	   
            //compile the query
            XQueryCompiler compiler = saxonProcessor.newXQueryCompiler();
            compiler.setBaseURI(new URI(BASE_URI));           
            XQueryExecutable exp = compiler.compile(expression);
            
            XQueryEvaluator evaluator = exp.load();                               
        
            evaluator.setContextItem(sourceDocument);
                       
            XdmValue xqueryResult = evaluator.evaluate();
                    
            Node parent = null;
       	    Node firstChild = null;
       	    Node nd = null;
                  
     	    // Each result moves, in sorted order, to just before firstChild, the first node not
     	    // yet placed. For children B, A, C sorted to A, B, C: A goes before B; B is firstChild
     	    // itself, so firstChild advances to C; C advances it to null, and the next result
     	    // would reload parent and first child.
     	    for (XdmSequenceIterator iterator = xqueryResult.iterator(); iterator.hasNext();) 
	 	    {
	 	    	XdmItem item = iterator.next();
	 	    
			    nd = (Node)((XdmNode)item).getExternalNode();
			    if ((parent == null) || (firstChild == null))
			    {
			    	parent = nd.getParentNode();
			    	firstChild = parent.getFirstChild();
			    }
			    	
			    if (nd == firstChild)
			    {
			    	firstChild = firstChild.getNextSibling();
			    }
			    else
			    {
			    	parent.insertBefore(nd, firstChild);
			    } 
     	    }
               
     	    // The edited DOM is read into a new dom4j document, which is returned instead of the
     	    // caller's.
     	    responseDoc = new DOMReader().read(inDocument);
        }
        catch(Exception e)
        {
			// Any failure while building, compiling or running the query, or moving nodes, becomes
			// XQUERY_EXPRESSION_EXCEPTION with the path and key.
			throw new ResponseOrganazerException(ErrorCodeEnum.XQUERY_EXPRESSION_EXCEPTION, e, 
					elementsToSort, sortExpression);			
        }
        
		return responseDoc;
	}

	public Map<String, String> getElementsToSortMap() {
		return elementsToSortMap;
	}

	public void setElementsToSortMap(Map<String, String> elementsToSortMap) {
		this.elementsToSortMap = elementsToSortMap;
	}

	public void setSaxonProcessor(Processor saxonProcessor) {
		this.saxonProcessor = saxonProcessor;
	}

}

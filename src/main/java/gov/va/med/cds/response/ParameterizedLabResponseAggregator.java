package gov.va.med.cds.response;

import gov.va.med.cds.clinicaldata.vhim400.ClinicalDataResponseInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Generic response aggregator based on a parameterized map of node specifications containim
 * the name of the clinical data node to retrieve and a boolean specifying whether there can
 * be two nodes with the the same name that need to be consolodated.
 */
public class ParameterizedLabResponseAggregator implements ResponseAggregatorInterface {

	
	private ClinicalDataResponseInterface clinicalDataResponse;

	private Map<String, List<LabAggregatorNodeSpecification>> aggregatedChildMap = new Hashtable<String, List<LabAggregatorNodeSpecification>>();

	public ParameterizedLabResponseAggregator(ClinicalDataResponseInterface clinicalDataResponse,
			Map<String, List<LabAggregatorNodeSpecification>> aggregatedChildMap) {
		
		this.clinicalDataResponse = clinicalDataResponse;
		this.aggregatedChildMap = aggregatedChildMap;
	}
	

	/**
	 * Aggregate responses for the same domain service invoked at
	 * different clinical data sources.
	 * @param readResponseDocuments  - response documents from the clinical data source 
	 * @return aggregated response document 
	 * @throws ResponseAggregatorException 
	 */
	public Document aggregateResponses(List<Document> readResponseDocuments)
			throws ResponseAggregatorException {
	
		try {
			
			if (readResponseDocuments == null || readResponseDocuments.isEmpty()) {
				// should never happen
				throw new ResponseAggregatorException(ErrorCodeEnum.XML_AGGREGATION_ZERO_INPUT_SOURCES);
			}
			
			// A single response is returned as is, so modifyNode never runs on it and its nested
			// structure is kept.
			if (readResponseDocuments.size() == 1) {
				// don't aggregate a single response
				return readResponseDocuments.get(0);
			}
			
			Document aggregatedResponseDocument = buildBaseResponseDocument(readResponseDocuments);
			
			// Keyed by parent name. All specs under one parent share one list, filled in document
			// order and then spec order.
			Map<String, List<Element>> aggregated = new Hashtable<String, List<Element>>();
			
			List<Element> aggregatedElements = null;	
			for (Document responseDocument : readResponseDocuments) {
				for (String childName : aggregatedChildMap.keySet()) {
					// The input documents are changed in place: nodes are detached from them and,
					// when modifyNode is set, restructured.
					Element childToAggregate = clinicalDataResponse.getChildElement(responseDocument, childName);
					if (childToAggregate != null) {
						//get the list of AggregatorNodeSpecifications that are associated with the
						//parent node childName.
						for(LabAggregatorNodeSpecification nodeSpec : aggregatedChildMap.get(childName)){							
							//the children of the aggregated document are values in the aggregatedMap 
							//whose keys are the nodeNames of the child elements
							aggregatedElements = aggregated.get(childName);
							if (aggregatedElements == null) {
								aggregatedElements = new ArrayList<Element>();
								aggregated.put(childName, aggregatedElements);
							}							
							
							// Runs when this spec is reached and before its children are selected,
							// so the flattened structure is what gets collected.
							if(nodeSpec.isModifyNode()){								
								modifyNode(childToAggregate, nodeSpec);								
							}
							List<Element> children = childToAggregate.elements(nodeSpec.getNodeName());								
							for ( Element child : children ) { 
								// Consolidation searches the whole shared list, including elements
								// added by non-consolidating specs.
								addToElements(aggregatedElements, child, nodeSpec.consolodate()); 
							}
						}
					}
				}
			}
			
			// Hashtable key order is not insertion order, so the order in which parents are filled
			// is not fixed.
			for (String childName : aggregated.keySet()) {
				Element parent = clinicalDataResponse.getChildElement(aggregatedResponseDocument, childName, true);
				for (Element child : aggregated.get(childName)) {
					parent.add(child);
				}
			}
			
			return aggregatedResponseDocument;
			
		}
		catch (Throwable t) {
			throw new ResponseAggregatorException(ErrorCodeEnum.XML_AGGREGATION_FAILED, t);
		}
	}
		
	
	/**
	 * Flattens one level for each map entry. With {a -> b}, <a><c/><b><x/><y/></b></a> becomes
	 * <a><c/><x/><y/></a>. All matched nodes are re-appended after the parent's other children.
	 */
	private void modifyNode(Element childToAggregate, LabAggregatorNodeSpecification nodeSpec){		
		
		Map<String, String> nodeChangeList = nodeSpec.getFromNodetoNode();
	
		//Perform the following steps for each item in the map (nodeChangeList). 
			//select the nodes matching the key and detach them
			//for each detached node, detach the child matching the mapped value
			//promote the elements of that child into the detached node and re-add the detached nodes
		for (Object key : nodeChangeList.keySet() ){	
			// Every match is detached before any is changed, so the changes do not affect the
			// selection.
			List<Node> labTestPromisesList = new ArrayList<Node>();

			for (Object tempElement : childToAggregate.selectNodes(String.valueOf(key))){
				labTestPromisesList.add(((Node)tempElement).detach());
			}
		
			for(Node labTestPromisesNode : labTestPromisesList){
				
				// Every selected node must contain a match for the value. Otherwise selectSingleNode
				// answers null and detach throws a NullPointerException, which ends up as an
				// aggregation failure.
				//detach the child matching the mapped value from the node
				Node labTestOuterNode = labTestPromisesNode.selectSingleNode(nodeChangeList.get(String.valueOf(key))).detach();
				
				//promote the detached child's entries to the node
				for(Object labTestInnerElement : ((Element)labTestOuterNode).elements() ){				
					
					((Element)labTestPromisesNode).add(((Element)labTestInnerElement).detach());					
									
				}							
					
			}
				
			// re - add the detached node to the parent
			for (Node labTestsNode : labTestPromisesList){
				 
				// Matched nodes become direct children of childToAggregate even if the key
				// selected them from deeper down.
				childToAggregate.add(labTestsNode);				
				
			}
			
			
		}
	
	}
	
		
	/**
	 * Build a blank accumulated document with the first non-empty templateId value,
	 * requestId value and requestedNationalId value from the search though 
	 * the documents. 
	 * @param documents
	 * @return blank Document with first non-empty TemplateId, RequestId and RequestedNatinalId 
	 * values supplied by any of the input documents.
	 */
	private Document buildBaseResponseDocument(List<Document> documents) {
		
		String templateId= null;
		String requestId = null;
		String nationalId = null;
		
		// Scanning stops once a non-error templateId, a requestId and a nationalId have all been
		// found.
		for(Document d : documents){
			
			// An error templateId is replaced by a later document's value. If every document
			// carries the error id, the last one read is used.
			if ((templateId == null) || templateId.equals(clinicalDataResponse.getErrorResponseTemplateId())) {
				Element templateIdElement = clinicalDataResponse.getTemplateId(d);
				// Every document scanned must have a templateId element, or this throws.
				templateId = templateIdElement.getText();
				if (templateId != null && ! templateId.equals(clinicalDataResponse.getErrorResponseTemplateId()) &&
						requestId != null && nationalId != null) {
					break;
				}
			}					
			// Taken from the first document that has one. Later documents are not consulted once
			// it is set.
			if (requestId == null) {
				Element requestIdElement = clinicalDataResponse.getRequestId(d);
				if (requestIdElement != null) {
					requestId = requestIdElement.getText();
				}
				if (templateId != null && ! templateId.equals(clinicalDataResponse.getErrorResponseTemplateId()) &&
						requestId != null && nationalId != null) {				
					break;
				}				
			}
			if (nationalId == null) {
				Element requestedNationalIdElement = clinicalDataResponse.getRequestedNationalId(d);
				if (requestedNationalIdElement != null) {
					nationalId = requestedNationalIdElement.getText();
				}
				if (templateId != null && ! templateId.equals(clinicalDataResponse.getErrorResponseTemplateId()) &&
						requestId != null && nationalId != null) {				
					break;
				}				
			}
		}
						
		Document response = clinicalDataResponse.buildEmptyClinicalDocumentWithPatient(templateId, requestId);
		
		// Added only if some document supplied it.
		if (nationalId != null) {
			clinicalDataResponse.addRequestedNationalId(response, nationalId);
		}

		return response;
	}
			
	/**
	 * Method :  addToElements
	 * If consolidate is true then if the element already exists in the path then append 
	 * only its child elements to the existing parent path.
	 */
	private void addToElements(List<Element> aggregated, Element element, boolean consolodate) {

		// Only one level is merged. For <a><x/></a> followed by <a><y/></a>, the result is
		// <a><x/><y/></a>, and the second element's attributes and text are dropped.
		if (consolodate) {
			//check if that node is already in the aggregated list
			Element consolodated = findElementByName(aggregated, element.getName());		
			
			if (consolodated == null){ //not already in the aggregated list so add it
				// Detaching moves the node out of its source document so it can be re-parented.
				aggregated.add((Element)element.detach());
			}
			else { //already in the list so only add child nodes.
				for(Element child : (List<Element>) element.elements()){
					consolodated.add(child.detach());						
				}
			}
		}
		else {
			// not consolodating so no checking, simply add the element.
			aggregated.add((Element)element.detach());
		}
	}
		
	/**
	 * Get the element from the elements that has the input name.
	 * 
	 * @param elements
	 * @param name
	 * @return the first element with the given name, or null if none
	 */
	private Element findElementByName(List<Element> elements, String name) {
	
		// Linear search comparing getName only, and the first match wins.
		for (Element e : elements) {
			if (e.getName().equals(name)){ 
				return e; 
			}
		}
		return null;
	}	
}

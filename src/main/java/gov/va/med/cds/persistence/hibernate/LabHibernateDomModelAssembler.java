package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Subclass of base class HibernateDomModelAssembler that additionally supports the removal of empty
 * leaf elements and of the parents of empty elements. Retains the
 * ability to remove empty elements from HibernateDomModelAssembler.
 * 
 */
public class LabHibernateDomModelAssembler extends HibernateDomModelAssembler
		implements ModelAssemblerInterface {
	protected List<String> emptyLeafElementList;
	private Map<String, String> emptyElementsToBeRemovedMap;
	
	public void setEmptyLeafElementList(List<String> emptyLeafElementList) {
		this.emptyLeafElementList = emptyLeafElementList;
	}
	
	
	public void setEmptyElementsToBeRemovedMap(Map<String, String> emptyElementsToBeRemovedMap) {
		this.emptyElementsToBeRemovedMap = emptyElementsToBeRemovedMap;
	}
	/**
	 * 
	 * @param entryFilter
	 * @param queryWork
	 * @return Domain Model for clinical data
	 */
	public Document assembleModel(final EntryFilterInterface entryFilter, 
			List<QueryWorkInterface> queryWork) {
		// Results are grafted under the clinical root of a fresh document holding the patient, so
		// nothing from earlier requests carries over.
		Document clinicalDataDocument = clinicalDataResponse.buildEmptyClinicalDocumentWithPatient(entryFilter.getTemplateId(), entryFilter.getRequestId());
		Element clinicalRootElement = clinicalDataResponse.getClinicalRoot(clinicalDataDocument);
		for (QueryWorkInterface work : queryWork) {
			QueryAssociationInterface queryAssociation = work.getQueryAssociation();
			String parentKey = queryAssociation.getParentKey();
			Element results = (Element) work.getResults();
			if (results != null && results.hasContent()) {
				for (Element childElement : (List<Element>) results.elements()) {
					// With no parent key configured, children attach directly at the clinical
					// root.
					String parentKeyValue = (parentKey == null ? null :
						childElement.elementText(parentKey));
					String xpath = null;
					if (parentKeyValue != null) {
						// For example, a root path "/r/c", association parent "p", key "id" and
						// value "7" give "/r/c/p[id='7']".
						xpath = String.format("%s/%s[%s='%s']",clinicalRootElement.getUniquePath(), queryAssociation.getAssociationParent(), queryAssociation.getKey(), parentKeyValue);
					} else {
						xpath = clinicalRootElement.getUniquePath();
					}

					List<Node> nodeList = clinicalRootElement.selectNodes(xpath);
					// A child without a parent is skipped; the remaining children of this work
					// item are still assembled.
					if (nodeList != null && nodeList.size() == 0) {
						continue;
					}
					// if more than 1 parent element found, ensure root association 
					// results retains everything from each parent (e.g. a home phone
					// and a work phone
					if (nodeList != null && nodeList.size() > 1) {
						// Every matching parent gets its own clone, because one node can have only
						// one parent.
						for (Node node : nodeList) {
							if (node != null && node instanceof Element) {
								Element parent = (Element) node;
								if (queryAssociation.isCollapsable()) {
									Element collapseToElement = parent.element(childElement.getName());
									if (collapseToElement != null) {
										for (Node n : (List<Node>) childElement.elements()) {
											collapseToElement.add((Element) n.clone());
										}
									} else {
										parent.add((Element) childElement.clone());									
									}
								} else {
									parent.add((Element) childElement.clone());
								}
							} else {
								throw new ModelAssemblerException(ErrorCodeEnum.MODEL_ASSEMBLER_EXCEPTION_NOT_ALL_RESULTS_ASSEMBLED,entryFilter.getDomainEntryPoint(), work.getQueryAssociation().getAssociationParent());
							}
						}
					} else {
						// With a single match, detach moves the child out of the results element
						// rather than copying it.
						Node node = null;
						if(null != nodeList) {
							node = nodeList.get(0);
						}
						if (node != null && node instanceof Element) {
							Element parent = (Element) node;
							// A collapsable association merges the child's elements into an
							// existing element of the same name instead of adding a sibling.
							if (queryAssociation.isCollapsable()) {
								Element collapseToElement = parent.element(childElement.getName());
								if (collapseToElement != null) {
									for (Node n : (List<Node>) childElement.elements()) {
										collapseToElement.add(n.detach());
									}
									childElement = collapseToElement;
								} else {
									parent.add(childElement.detach());									
								}
							} else {
								parent.add((Element) childElement.detach());
							}
						} else {
							throw new ModelAssemblerException(ErrorCodeEnum.MODEL_ASSEMBLER_EXCEPTION_NOT_ALL_RESULTS_ASSEMBLED,entryFilter.getDomainEntryPoint(), work.getQueryAssociation().getAssociationParent());
						}
					}
				}
			}
		}
		// Cleanup runs only after all work items are assembled, and each optional pass runs only
		// when its list or map was configured.
		removeElements(clinicalRootElement);
		if(emptyElementList != null){
			removeEmptyElements(clinicalRootElement);
		}
		if(emptyLeafElementList != null){
			removeEmptyLeafElements(clinicalRootElement);	
		}
		if(emptyElementsToBeRemovedMap != null){
			removeParentElement(clinicalRootElement);	
		}
		return clinicalDataDocument;
	}

	
	/**
	 * removes elements without text and children such as <inDate/>
	 * @param parent
	 */
	private void removeEmptyLeafElements(Element parent) {
		for(String xpath:emptyLeafElementList){
			List<Element> elements = parent.selectNodes(xpath);
			if(elements != null && elements.size()>0){
				for(Element element:elements){
					// An element counts as empty only with no child elements and null or "" text,
					// so whitespace-only text is kept.
					if((element.getText() == null || element.getText().equals("")) && element.elements().size() == 0){
						element.detach();
					}
				}
			}
		}
	}
	
	/**
	 * removes the parent of empty elements, as many times as the configured depth
	 * @param root element
	 */
	private void removeParentElement(Element root) {
		for(String key:emptyElementsToBeRemovedMap.keySet()){
			// Map values must parse as integers; a non-numeric or missing value throws
			// NumberFormatException.
			int levelOfDepth = Integer.valueOf(emptyElementsToBeRemovedMap.get(key));
			List<Element> elements = root.selectNodes(key);
			if(elements != null && elements.size()>0){
				for(Element element:elements){
					if((element.getText() == null || element.getText().equals("")) && element.elements().size() == 0){
						// Depth 1 detaches the parent, depth 2 the grandparent, and so on.
						Element ancestor = element;
						for(int i=0; i<levelOfDepth;i++){
							ancestor = ancestor.getParent();
						}
						if(levelOfDepth > 0){
							ancestor.detach();
						}
					}
				}
			}
		}
	}
}

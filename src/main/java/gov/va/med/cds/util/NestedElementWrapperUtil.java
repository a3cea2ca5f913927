package gov.va.med.cds.util;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Groups repeated children of a write request under a wrapper element, the nesting that the
 * stored model has and the request leaves out: for example each vitalSignObservation's qualifiers
 * go into one vsoQlfsList.
 */
public class NestedElementWrapperUtil {

	/**
	 * Template id to (XPath of the repeated elements to the name of their wrapper element).
	 */
	private Map<String, Map<String, String>> nestedElementsMap = new HashMap<String, Map<String, String>>();

	public void setNestedElementsMap(Map<String, Map<String, String>> nestedElementsMap) {
		this.nestedElementsMap = nestedElementsMap;
	}

	/**
	 * Moves the elements each XPath of the template selects into one new wrapper element per
	 * parent, placed where the parent's first such element was. Templates without configuration
	 * are left as they are.
	 * 
	 * @return the document, changed in place
	 */
	@SuppressWarnings("unchecked")
	public Document addNestedElements(Document document, String templateId) {
		// A template without configuration gets its document back unchanged.
		Map<String, String> wrappers = nestedElementsMap.get(templateId);
		if (wrappers == null) {
			return document;
		}
		// Entries run in map order, so a later XPath sees the wrappers that earlier entries added.
		for (Map.Entry<String, String> wrapper : wrappers.entrySet()) {
			// Keyed by element identity, so each parent gets exactly one wrapper per XPath.
			Map<Element, Element> wrapperOfParent = new IdentityHashMap<Element, Element>();
			for (Element element : (List<Element>) document.selectNodes(wrapper.getKey())) {
				Element parent = element.getParent();
				// A selected root element has no parent element and is never wrapped.
				if (parent == null) {
					continue;
				}
				Element wrapperElement = wrapperOfParent.get(parent);
				if (wrapperElement == null) {
					wrapperElement = DocumentHelper.createElement(wrapper.getValue());
					List<Object> content = parent.content();
					// The wrapper takes the first selected element's place; for example, parent
					// a(q1, x, q2) becomes a(wrapper(q1, q2), x).
					content.add(content.indexOf(element), wrapperElement);
					wrapperOfParent.put(parent, wrapperElement);
				}
				// An element can have only one parent, so it is detached before the move.
				element.detach();
				wrapperElement.add(element);
			}
		}
		return document;
	}
}

package gov.va.med.cds.filter;

import org.dom4j.Element;

/**
 * Builds the entry filters of a read filter, one per entryPointFilter element.
 */
public class EntryFilterFactory {

	/**
	 * @param filterId the id of the filter the element belongs to
	 * @param templateId the template of the request
	 * @param entryPointFilterElement an entryPointFilter element, still in its filter document
	 * @param requestId the id of the request
	 */
	public EntryFilterInterface createEntryFilter(String filterId, String templateId, Element entryPointFilterElement,
			String requestId) {
		// The element must still be attached to its filter document, because EntryPointFilter
		// reads the patients from its parent.
		return new EntryPointFilter(templateId, requestId, entryPointFilterElement);
	}
}

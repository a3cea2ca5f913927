package gov.va.med.cds.response.strategy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Maps VistA stored procedure rows onto a reference document configured per template id or
 * domain entry point. An element of the reference document whose whole text is a placeholder
 * ${COLUMN NAME} takes the row's value of that column; an element whose column the row lacks is
 * dropped, and so is an element left without child elements by that. Each row gives one copy of
 * the reference document's root under a results element.
 */
public class ReferenceMappingVistaResponseBlobStrategy implements VistaStoredProcedureResponseStrategyInterface {

	/**
	 * The whole trimmed text must match: "${NAME}" is filled, while "id ${NAME}" stays as it is.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(.+)\\}");

	/**
	 * Reference XML keyed by template id or domain entry point; the template id is looked up first.
	 */
	private Map<String, String> referenceDocumentMap;

	/**
	 * Zero rows give an empty results element.
	 */
	public Element formatResponse(List<Map<String, Object>> resultList, String domainEntryPoint, String templateId)
			throws Exception {
		Element results = DocumentHelper.createElement("results");
		for (Map<String, Object> row : formatResultList(resultList)) {
			// Parsed anew for each row, because the walk fills and removes elements in place; a
			// shared tree would carry the previous row's values and removals.
			Document refDoc = getRefDocument(domainEntryPoint, templateId);
			treeWalk(refDoc.getRootElement(), row);
			// The root must leave its own document before results can take it.
			results.add(refDoc.getRootElement().detach());
		}
		return results;
	}

	/**
	 * @return the rows whose values fill the reference document; here the rows as they are
	 */
	protected List<Map<String, Object>> formatResultList(List<Map<String, Object>> resultList) throws Exception {
		return resultList;
	}

	/**
	 * @return a new copy of the reference document, which the caller may take apart
	 */
	protected Document getRefDocument(String domainEntryPoint, String templateId) throws DocumentException {
		String referenceXml = referenceDocumentMap.get(templateId);
		if (referenceXml == null) {
			referenceXml = referenceDocumentMap.get(domainEntryPoint);
		}
		return DocumentHelper.parseText(referenceXml);
	}

	/**
	 * Fills the placeholders below the element from the row; byte array values are read as UTF-8
	 * text.
	 */
	@SuppressWarnings("unchecked")
	protected void treeWalk(Element element, Map<String, Object> row) {
		// Iterates over a copy, because detach removes children from the live list.
		for (Element child : new ArrayList<Element>(element.elements())) {
			Matcher placeholder = PLACEHOLDER.matcher(child.getTextTrim());
			if (placeholder.matches()) {
				Object value = row.get(placeholder.group(1));
				// A column the row lacks and a column with a null value both drop the element.
				if (value == null) {
					child.detach();
				} else {
					child.setText(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString());
				}
			} else if (!child.elements().isEmpty()) {
				treeWalk(child, row);
				// Drops a parent only after its walk has emptied it.
				if (child.elements().isEmpty()) {
					child.detach();
				}
			}
		}
	}

	public void setReferenceDocumentMap(Map<String, String> referenceDocumentMap) {
		this.referenceDocumentMap = referenceDocumentMap;
	}
}

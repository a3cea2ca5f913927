/*
 * Reshapes a vital-signs response to the element order of its template schema and can validate it.
 * The string sequence parses the text and passes it to the Document sequence, which checks its
 * inputs. It then builds a SchemaHelper from the template jar, which is fetched once per template
 * id and cached. Vital-sign qualifiers are moved up a level, children are reordered recursively
 * starting from CLINICALDATA.CLINICALDATA, and the result is reparsed into a new document. A
 * TemplateManager must be injected first; it supplies both the jar and the validator.
 */
package gov.va.med.cds.response.sequencer;

import gov.va.med.cds.clinicaldata.TemplateMetaDataInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.template.TemplateManager;
import gov.va.med.cds.xml.schema.SchemaHelper;
import gov.va.med.cds.xml.schema.SchemaHelperInterface;

import java.io.StringReader;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.sql.rowset.serial.SerialBlob;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class HAVitalSignsResponseSchemaSequencer implements
		ResponseSequencerInterface {

	private TemplateManager templateManager;
	/**
	 * Per-instance jar cache keyed by template id; the shown code only adds entries.
	 */
	private final Map<String, Blob> TEMPLATE_SCHEMA_BLOB_CACHE = new Hashtable<String, Blob>();

	/**
	 * This method sequences an XML.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Document sequence(String templateId, String sourceXml,
			boolean validateReadResponse) {

		if (sourceXml != null && !sourceXml.isEmpty()) {

			Document sourceDoc = null;
			try {
				sourceDoc = DocumentHelper.parseText(sourceXml);
			} catch (DocumentException dex) {
				throw new SequencerException(
						ErrorCodeEnum.SCHEMA_VALIDATION_FAILED, dex,
						dex.getMessage());
			}
			return sequence(templateId, sourceDoc, validateReadResponse);
		} else {
			throw new SequencerException(
					ErrorCodeEnum.SCHEMA_VALIDATION_FAILED,
					"Source document is null");
		}

	}

	/**
	 * This method sequences a Document.
	 * @param templateId
	 * @param sourceDoc
	 * @param validateReadResponse
	 * @return the sequenced document
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Document sequence(String templateId, Document sourceDoc,
			boolean validateReadResponse) {

		if (templateId == null || templateId.isEmpty()) {
			throw new SequencerException(
					ErrorCodeEnum.READ_REQUEST_TEMPLATE_ID_NULL);
		}

		if (sourceDoc == null || !sourceDoc.hasContent()) {
			throw new SequencerException(ErrorCodeEnum.SCHEMA_XML_NULL);
		}
		
		SchemaHelperInterface schemaHelper = new SchemaHelper(
				getBlobJar(templateId), templateId);
		
		// Symbol map keys are type names; each list entry holding a slash reads as
		// "elementName/elementType".
		Map<String, List<String>> elementMap = schemaHelper.getSymbolMap();

		// The qualifier move runs before reordering, because reordering keeps only children named
		// in the schema order.
		Element updatedElement = updateRootElement(sourceDoc);
		
		List<String> elementOrder = elementMap
				.get("CLINICALDATA.CLINICALDATA");
		
		Element rootElement = reorderElementsInElement(updatedElement, elementOrder, elementMap);
		
		Document document = null;
		try {
			// Reparsing the reordered root yields a new document, and that one is validated and
			// returned, not sourceDoc.
			document = DocumentHelper.parseText(rootElement.asXML());
		} catch (DocumentException e1) {
			
			e1.printStackTrace();
		}		
		if (validateReadResponse && null != document) {
			try
			{
				Validator validator = templateManager.getTemplateValidator(templateId);
				if(null != validator ){
					validator.validate(new StreamSource(new StringReader(document.asXML())));
				}else{
					// This is itself caught just below and rethrown as SCHEMA_VALIDATION_FAILED.
					throw new SequencerException(ErrorCodeEnum.CANNOT_FIND_TEMPLATE_VALIDATOR, templateId);
				}
				
			}
			catch(Exception e) 
			{
				throw new SequencerException(
						ErrorCodeEnum.SCHEMA_VALIDATION_FAILED, e, e.getMessage());
			}
				
		}

		return document;
	}

	/**
	 * Rebuilds an element's children in elementOrder's order. For each "name/type" entry it
	 * collects every child of that name, first reordering it by the type's own list when the type
	 * contains a dot. For example, "patient/X.Patient" reorders each patient's contents by
	 * elementMap.get("X.Patient"), while "id/string" leaves id elements as they are. Children
	 * named by no entry, and text or comment nodes, are not in the list, so setContent removes
	 * them.
	 */
	@SuppressWarnings("unchecked")
	private Element reorderElementsInElement(Element element,
			List<String> elementOrder, Map<String, List<String>> elementMap) {
		List<Element> orderedElementList = new ArrayList<Element>();
		for (String xsdElementDetail : elementOrder) {
			int indexOfSlash = xsdElementDetail.indexOf('/');
			// attribute and group names carry no element type: they order no elements
			if (indexOfSlash < 0) continue;
			String elementName = xsdElementDetail.substring(0, indexOfSlash);
			String elementType = xsdElementDetail.substring(indexOfSlash + 1);

			for (Element e : (List<Element>) element.elements(elementName)) {
				if (elementType.contains(".")) {
					reorderElementsInElement(e, elementMap.get(elementType),
							elementMap);
				}
				orderedElementList.add(e);
			}
		}
		element.setContent(orderedElementList);
		return element;
	}

	/**
	 * Under the first patients/patient/patientEnteredVitalSigns, each patientEnteredVitalSign
	 * loses vitalSignObservation/vsoQlfsList. A non-empty qualifiers element inside that list
	 * becomes a direct child of vitalSignObservation. Each patientEnteredVitalSign is expected to
	 * hold vitalSignObservationEvent/vitalSignObservation.
	 */
	@SuppressWarnings("unchecked")
	private Element updateRootElement(Document sourceDoc){
		Element qualifiers = null;
		Element qualifiersToAdd = null;
		Element vsoList = null;
		Element vitalSignObservation = null;
		Element rootElement = sourceDoc.getRootElement();
		Element patient = (rootElement.element("patients") != null) ? rootElement.element("patients").element("patient") : null;
		Element patientEnteredVitalSigns = (patient != null) ? patient.element("patientEnteredVitalSigns") : null;
		List<Element> patientEnteredVitalSignsList = null;
		if(patientEnteredVitalSigns != null){
			patientEnteredVitalSignsList =  patientEnteredVitalSigns.elements("patientEnteredVitalSign");
			for (Element patientEnteredVitalSignElement : patientEnteredVitalSignsList) {
				vsoList = patientEnteredVitalSignElement.element("vitalSignObservationEvent").element("vitalSignObservation").element("vsoQlfsList");
				qualifiers = (vsoList != null) ? vsoList.element("qualifiers") : null;
				// qualifiers is detached before vitalSignObservation.add, since dom4j refuses to
				// add a node that still has a parent.
				qualifiersToAdd = (qualifiers != null) ? (Element)qualifiers.detach() : null;
				if(vsoList != null) vsoList.detach();
				if(qualifiersToAdd != null && qualifiersToAdd.hasContent()){
					vitalSignObservation = patientEnteredVitalSignElement.element("vitalSignObservationEvent").element("vitalSignObservation");
					vitalSignObservation.add(qualifiersToAdd);
				}
				
			}
			return rootElement;
		}
		return rootElement;
	}
	
	
	/**
	 * Gets the template content (Java Archive) for the provided template id
	 * from the cache. If cache doesn't exist, it gets it from Template Provider
	 * and then populates the cache.
	 * 
	 * @param templateId
	 * @return Blob
	 */
	private Blob getBlobJar(String templateId) {

		Blob schemaJar = TEMPLATE_SCHEMA_BLOB_CACHE.get(templateId);
		if (schemaJar == null) {
			try {
				TemplateMetaDataInterface templateMetaData = templateManager
						.getTemplateMetaData(templateId);
				// Any failure fetching the metadata or wrapping its jar is reported as
				// READ_REQUEST_TEMPLATE_ID_INVALID.
				schemaJar = new SerialBlob(templateMetaData.getTemplateJar());
				TEMPLATE_SCHEMA_BLOB_CACHE.put(templateId, schemaJar);
			} catch (Exception e) {
				throw new SequencerException(
						ErrorCodeEnum.READ_REQUEST_TEMPLATE_ID_INVALID,
						templateId, e.getMessage());
			}
		}
		return schemaJar;
	}

	
	@Resource
	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}
}

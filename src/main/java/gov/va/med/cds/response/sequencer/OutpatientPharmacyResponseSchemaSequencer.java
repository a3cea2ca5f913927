/*
 * Reshapes an outpatient pharmacy response to the element order of its template schema and can
 * validate it, editing the given document in place. The string sequence parses the text and passes
 * it to the Document sequence, which checks its inputs. It then builds a SchemaHelper from the
 * template jar, cached per template id in this instance. Treatment factors are flattened and
 * comments moved into cancel, then children are reordered recursively from
 * CLINICALDATA.CLINICALDATA. A TemplateManager must be injected before use.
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

public class OutpatientPharmacyResponseSchemaSequencer implements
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
	public Document sequence(String templateId, String sourceXml, boolean validateReadResponse) {
		
		if (sourceXml != null && !sourceXml.isEmpty() ) {
			
			Document sourceDoc = null;
			try {
				sourceDoc = DocumentHelper
						.parseText(sourceXml);
		
			} catch (DocumentException dex) {
				throw new SequencerException(ErrorCodeEnum.SCHEMA_VALIDATION_FAILED, dex, dex.getMessage());
			}
			return sequence(templateId, sourceDoc, validateReadResponse);
		} else {
			throw new SequencerException(ErrorCodeEnum.SCHEMA_VALIDATION_FAILED, "Source document is null");
		}
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public Document sequence(String templateId, Document sourceDoc, boolean validateReadResponse) {
		
		if (templateId == null || templateId.isEmpty()) {
			throw new SequencerException(ErrorCodeEnum.READ_REQUEST_TEMPLATE_ID_NULL);
		}
		
		if (sourceDoc == null || !sourceDoc.hasContent()) {
			throw new SequencerException(ErrorCodeEnum.SCHEMA_XML_NULL);
		}
		SchemaHelperInterface schemaHelper = new SchemaHelper(getBlobJar(templateId), templateId);
		
		Map<String, List<String>> elementMap = schemaHelper.getSymbolMap();
		
		Element rootElement = sourceDoc.getRootElement();
		// Restructuring runs first because reordering keeps only children named in the schema
		// order, and the reorder then sets where the moved elements sit.
		Element rootElementUpdated  = updateRootElement(rootElement);
		List<String> elementOrder = elementMap.get("CLINICALDATA.CLINICALDATA");
		// The root is edited in place, so sourceDoc itself carries the new order and is what gets
		// validated and returned.
		reorderElementsInElement(rootElementUpdated, elementOrder, elementMap);
		if (validateReadResponse) {
			try
			{
				Validator validator = templateManager.getTemplateValidator(templateId);
				// Validation runs on the serialized document; any exception raised here is
				// rethrown as SCHEMA_VALIDATION_FAILED with its message.
				validator.validate(new StreamSource(new StringReader(sourceDoc.asXML())));
			}
			catch(Exception e) 
			{
				throw new SequencerException(
						ErrorCodeEnum.SCHEMA_VALIDATION_FAILED, e, e.getMessage());
			}	
		}
		return sourceDoc;
	}

	@SuppressWarnings("unchecked")
	private Element updateRootElement(Element rootElement) {
		// The leading // matches outpatientMedicationPromises at any depth, not only under the
		// root.
		List<Element> outpatientMedicationPromisesList = rootElement.selectNodes("//outpatientMedicationPromises" );
		
		for(Element outpatientMedicationElement : outpatientMedicationPromisesList){
			//get all treatment factors that defined in the form of treatmentFactors/treatmentFactor and change it to just treatmentFactor
			List<Element> treatmentFactorList = outpatientMedicationElement.selectNodes("treatmentFactors/treatmentFactor" );
			for (Element element : treatmentFactorList) {
				element.detach();
				// add appends, so moved treatmentFactor elements sit after the existing children
				// until the reorder places them.
				outpatientMedicationElement.add(element);
			}
			//detach treatment factors element
			Element treatmentFactors = (Element)outpatientMedicationElement.selectSingleNode("treatmentFactors");
			if (treatmentFactors != null) {
				treatmentFactors.detach();
			}
			//get all comments defined at same level of cancel and move it to inside cancel by detaching the element and attach to cancel element
			List<Element> cancelCommentsList = outpatientMedicationElement.selectNodes("comments" );
			// selectSingleNode returns the first cancel child, so with several cancel elements
			// every comment goes into the first.
			Element cancelElement = (Element)outpatientMedicationElement.selectSingleNode("cancel");
			for (Element element : cancelCommentsList) {
				// With no cancel child, the comments stay where they are.
				if (cancelElement != null) {
					element.detach();				
					cancelElement.add(element);
				}
			}
		}
		return rootElement;
	}

	/**
	 * Replaces an element's children with those named in elementOrder, in that order. Each entry
	 * with a slash splits into a name and a type, and every child of that name is collected. Each
	 * collected child is first reordered by elementMap.get(type) when the type contains a dot. For
	 * example, "cancel/X.Cancel" recurses into cancel children, but "id/string" does not.
	 * setContent drops children named by no entry, and all text nodes.
	 */
	@SuppressWarnings("unchecked")
	private void reorderElementsInElement (Element element, 
			List<String> elementOrder,
			Map<String, List<String>> elementMap)
	{
		List<Element> orderedElementList = new ArrayList<Element>(); 
		for (String xsdElementDetail: elementOrder)
		{
			int indexOfSlash = xsdElementDetail.indexOf('/');
			// attribute and group names carry no element type: they order no elements
			if (indexOfSlash < 0) continue;
			String elementName = xsdElementDetail.substring(0, indexOfSlash);
			String elementType = xsdElementDetail.substring(indexOfSlash+1);
			
			for(Element e: (List<Element>)element.elements(elementName))
			{				
				if (elementType.contains("."))
				{
				    reorderElementsInElement(e, elementMap.get(elementType), elementMap);
				 }
				orderedElementList.add(e);
			}
		}
		element.setContent(orderedElementList);
	}

	/**
	 * Gets the template content (Java Archive) for the provided template id from the cache.
	 * If cache doesn't exist, it gets it from Template Provider and then populates the cache.
	 * 
	 * @param templateId
	 * @return Blob
	 */
	private Blob getBlobJar(String templateId) {
		
		Blob schemaJar = TEMPLATE_SCHEMA_BLOB_CACHE.get(templateId);
		if (schemaJar  == null) {
			try {
				TemplateMetaDataInterface templateMetaData = templateManager.getTemplateMetaData(templateId);
				// Any failure fetching the metadata or wrapping its jar is reported as
				// READ_REQUEST_TEMPLATE_ID_INVALID.
				schemaJar = new SerialBlob(templateMetaData.getTemplateJar());
				TEMPLATE_SCHEMA_BLOB_CACHE.put(templateId, schemaJar);
			} catch (Exception e) {
				throw new SequencerException(ErrorCodeEnum.READ_REQUEST_TEMPLATE_ID_INVALID, templateId, e.getMessage());
			}			
		}
		return schemaJar;
	}
	
	@Resource
	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}
}

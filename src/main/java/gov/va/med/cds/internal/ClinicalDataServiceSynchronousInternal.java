/*
 * Runs synchronous clinical data reads and writes through injected collaborators. A read parses
 * the filter XML and resolves patient identifiers when the filter is patient-centric. It then
 * builds a CDS filter, checks the filter's domain entry points against the template and reads
 * through the transaction manager, putting a patient-identifier document first unless that is
 * disabled or the request is site-centric. Writes share one preparation pipeline (template
 * validation, namespace prefix removal, parsing, nested-element wrapping, empty-element removal)
 * before the transaction manager acts. Write failures in preparation or the transaction come back
 * as error documents, while read failures propagate as exceptions.
 */
package gov.va.med.cds.internal;

import gov.va.med.cds.clinicaldata.Operation;
import gov.va.med.cds.clinicaldata.TemplateMetaDataInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.CdsFilterFactoryInterface;
import gov.va.med.cds.filter.CdsFilterInterface;
import gov.va.med.cds.filter.FilterPatientResolverInterface;
import gov.va.med.cds.request.ValidationException;
import gov.va.med.cds.request.WriteRequestInterface;
import gov.va.med.cds.response.WriteResponseGeneratorInterface;
import gov.va.med.cds.template.TemplateHelperInterface;
import gov.va.med.cds.template.TemplateManager;
import gov.va.med.cds.template.TemplateWriteRequest;
import gov.va.med.cds.tfs.util.TemplateMetaDataHelper;
import gov.va.med.cds.transaction.TransactionManagerInterface;
import gov.va.med.cds.util.NestedElementWrapperUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ClinicalDataServiceSynchronousInternal implements ClinicalDataServiceSynchronousInternalInterface {
	private Log logger = LogFactory.getLog(ClinicalDataServiceSynchronousInternal.class);
	/**
	 * Used by removeUnwantedNameSpaces to build the opening and closing tag forms of a namespace
	 * prefix.
	 */
	private static final String START_TAG = "<";
	private static final String END_TAG = "</";
	private TransactionManagerInterface transactionManager;
	private CdsFilterFactoryInterface filterFactory;
	private FilterPatientResolverInterface filterPatientResolver;
	private TemplateManager templateManager;
	private TemplateHelperInterface templateHelper;
	/**
	 * Defaults to true, so reads put the patient-identifier document first unless the setter turns
	 * this off.
	 */
	private boolean addPatientIdentifiers = true;
	/**
	 * Application names given to error responses: cdsAppName for the single-document writes,
	 * pathwaysAppName for the list-returning VistA create.
	 */
	private String cdsAppName;
	private String pathwaysAppName;
	/**
	 * Keyed by template id; holds the tag prefix to strip from write requests.
	 */
	private Map<String, String> namespacesMap;
	private NestedElementWrapperUtil nestedElementWrapperUtil;
	/**
	 * Keyed by template id; holds XPath expressions whose selected elements are dropped when their
	 * text is empty.
	 */
	private Map<String, List<String>> emptyElementListMap;

	public List<Document> readClinicalData(String filterRequest, String filterId, String templateId, String requestId) {
		if (logger.isDebugEnabled()) {
			logger.debug("Processing read request - filterid: " + filterId + ", templateId: " + templateId + ", requestId: " + requestId);
		}
		
		// Check for null filterRequest
		if (filterRequest == null || filterRequest.length() == 0)
			throw new ValidationException(ErrorCodeEnum.READ_REQUEST_FILTER_XML_NULL);
		
		// Parse failures surface as ValidationException with FILTER_PARSER_DOM_EXCEPTION, carrying
		// the original filter text.
		Document filterRequestDocument = getDocument(filterRequest);
		
		// Resolve the patient if patient-centric filter
		if (isPatientCentricRequest(filterRequestDocument)) {
			// The resolver edits the document in place and returns it, so the filter factory sees
			// any added resolvedIdentifiers elements.
			filterRequestDocument = filterPatientResolver.resolveIdentifiersInFilter(filterId,filterRequestDocument);
		}
		
		CdsFilterInterface cdsFilter = filterFactory.create(filterId, filterRequestDocument, templateId, requestId);
		// Validate requested domain entry points against data requested in the template
		validateReadRequest(templateId, requestId, cdsFilter);
		
		// The returned list is changed below, so it must allow insertion at index 0.
		List<Document> results = transactionManager.performReadOnClinicalData(templateId, requestId, cdsFilter);
		
		// Patient identifier document is excluded for site-centric requests
		// Add onto front of results list
		if (addPatientIdentifiers && !cdsFilter.getEntryPointFilters().get(0).isSiteCentricFilter()) {
	        Document patientIdentifierDocument = templateHelper.getPatientIdentifierDocumentBuilder(templateId).createPatientWithIdentifiersDocument(cdsFilter, templateId, requestId);
	        results.add(0,patientIdentifierDocument);
		}
        return results;
	}

	/**
	 * Checks that the template id is known and that every requested domain entry point, trimmed,
	 * is among the template's entry points; the first mismatch throws with both lists in the
	 * message. For example, template entry points [A, B] accept a requested ' B' but reject C.
	 */
	private void validateReadRequest(String templateId, String requestId,
			CdsFilterInterface cdsFilter) {
		// Make sure template is in the template manager config
		TemplateMetaDataInterface templateMetaData = templateManager.validateReadTemplateId(templateId);
		// Obtain the vhim version if specified in the filter
		String vhimVersion = cdsFilter != null ? cdsFilter.getVhimVersion() : null;
		
		// Validate requested domain entry points against data requested in the template
		Collection<String> templateEntryPoints = TemplateMetaDataHelper.getEntryPoints(templateMetaData.getDomainEntryPoints());
        // check each requested domainEntryPoint to make sure it's valid
		Collection<String> domainEntryPoints = cdsFilter.getDomainEntryPoints();
		for (String domainEntryPoint : domainEntryPoints) {
			// Only the requested side is trimmed; the template's entries are compared as returned.
			if (!templateEntryPoints.contains(domainEntryPoint.trim()))
				throw new ValidationException(ErrorCodeEnum.REQUEST_TYPE_MISMATCH_TEMPLATE_ENTRYPOINT_FILTER_ENTRYPOINT,templateEntryPoints.toString(),domainEntryPoints.toString());
		}
	}

	/**
	 * Create, update, delete and append differ only in the Operation passed to the shared
	 * pipeline.
	 */
	public Document createClinicalData(String createRequest, String templateId,
			String requestId) {
		return doCUAD(Operation.Create, createRequest, templateId, requestId);
	}

	public Document updateClinicalData(String updateRequest, String templateId,
			String requestId) {
		return doCUAD(Operation.Update, updateRequest, templateId, requestId);
	}

	public Document deleteClinicalData(String deleteRequest, String templateId,
			String requestId) {
		return doCUAD(Operation.Delete, deleteRequest, templateId, requestId);
	}

	public Document appendClinicalData(String appendRequest, String templateId,
			String requestId) {
		return doCUAD(Operation.Append, appendRequest, templateId, requestId);
	}

	/**
	 * Unlike createClinicalData, this create takes the VistA path and returns a list of documents.
	 */
	public List<Document> writeClinicalData(String createRequest, String templateId,
			String requestId) {
		return doVistaCreate(Operation.Create, createRequest, templateId, requestId);
	}

	
	/**
	 * Returns either a success document built from the record identifiers the transaction manager
	 * reports or an error document; exceptions from validation, parsing or the transaction are
	 * caught and not rethrown. The response generator is looked up before the try blocks, so a
	 * failure there does propagate.
	 */
	public Document doCUAD(Operation operation, String clinicalData, String templateId,
			String requestId) {
		Document writeResultDocument = null;
		// Stays null if preparation fails before parsing, so the error response may receive no
		// document.
		Document clinicalDataDocument = null;
		WriteResponseGeneratorInterface writeResponseGenerator = templateHelper.getWriteResponseGenerator(templateId);
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Processing request " + operation + " for - templateId: " + templateId + ", requestId: " + requestId + ", request: " + clinicalData);
			}
			// Validate request XML against template meta data
			validateCUADRequest(clinicalData, templateId, requestId, operation);
			// Remove namespace wrapper from request before parsing as dom4j document
			clinicalData = removeUnwantedNameSpaces(clinicalData, templateId);

			// Parsing follows prefix stripping, so element names in the document carry no prefix
			// for the wrapping and empty-element steps.
			clinicalDataDocument = parseXml(clinicalData);
			// Add nested elements around certain collection elements to persist parent/child relationship
			clinicalDataDocument = nestedElementWrapperUtil.addNestedElements(clinicalDataDocument, templateId);
			
			//Remove empty elements before sending request to the transaction manager
			clinicalDataDocument = removeEmptyElements(clinicalDataDocument, templateId);
		}
        catch (Exception e) {
            writeResultDocument = writeResponseGenerator.generateWriteErrorResponse(templateId, requestId, e, clinicalDataDocument, cdsAppName);
            return writeResultDocument;
        }
		// A second try keeps transaction failures apart from preparation failures; both end in an
		// error response, but only this one runs after a prepared document exists.
		try {
            List<Element> createdRecordIdentifiers = transactionManager.performCUADOnClinicalData(operation, clinicalDataDocument, templateId, requestId);
            writeResultDocument = writeResponseGenerator.generateSuccessfulWriteResponse(templateId, requestId, createdRecordIdentifiers);
		}
        catch (Exception e) {
            writeResultDocument = writeResponseGenerator.generateWriteErrorResponse(templateId, requestId, e, clinicalDataDocument, cdsAppName);
        }
        return writeResultDocument;
	}
	
	/**
	 * Same preparation as doCUAD, but the transaction manager returns a list of documents, and an
	 * error becomes a one-element list labelled with pathwaysAppName.
	 */
	private List<Document> doVistaCreate(Operation operation, String clinicalData, String templateId,
			String requestId) {
		Document writeResultDocument = null;
		Document clinicalDataDocument = null;
		List<Document> results = null;
		WriteResponseGeneratorInterface writeResponseGenerator = templateHelper.getWriteResponseGenerator(templateId);
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Processing request " + operation + " for - templateId: " + templateId + ", requestId: " + requestId + ", request: " + clinicalData);
			}
			// Validate request XML against template meta data
			validateCUADRequest(clinicalData, templateId, requestId, operation);
			// Remove namespace wrapper from request before parsing as dom4j document
			clinicalData = removeUnwantedNameSpaces(clinicalData, templateId);

			clinicalDataDocument = parseXml(clinicalData);
			// Add nested elements around certain collection elements to persist parent/child relationship
			clinicalDataDocument = nestedElementWrapperUtil.addNestedElements(clinicalDataDocument, templateId);
			
			//Remove empty elements before sending request to the transaction manager
			clinicalDataDocument = removeEmptyElements(clinicalDataDocument, templateId);
		}
        catch (Exception e) {
            writeResultDocument = writeResponseGenerator.generateWriteErrorResponse(templateId, requestId, e, clinicalDataDocument, pathwaysAppName);
            results = new ArrayList<Document>();
            results.add(writeResultDocument);
            return results;
        }
		
		try {
            results = transactionManager.performCUADVistAData(operation, clinicalDataDocument, templateId, requestId);
		}
        catch (Exception e) {
            writeResultDocument = writeResponseGenerator.generateWriteErrorResponse(templateId, requestId, e, clinicalDataDocument, pathwaysAppName);
            // If performCUADVistAData threw, results was never assigned, so a new list holds the
            // error document.
            if (results == null) {
            	results = new ArrayList<Document>();
            }
            results.add(writeResultDocument);
        }
		return results;
	}


	/**
	 * Wraps the raw text and operation in a TemplateWriteRequest with the request and template ids
	 * and has the template manager validate it; a null operation is rejected first with the
	 * literal 'null' in the message.
	 */
	private void validateCUADRequest(String clinicalData, String templateId,
			String requestId, Operation operation) {
		if (operation == null)
			throw new ValidationException(ErrorCodeEnum.OPERATION_NOT_SUPPORTED,"null");
		WriteRequestInterface cuadRequest = new TemplateWriteRequest(clinicalData, operation);
		cuadRequest.setRequestId(requestId);
		cuadRequest.setTemplateId(templateId);
		
		templateManager.validateWriteRequest(cuadRequest);
	}

    private Document getDocument(String filterRequest) {
        try {
            return parseXml(filterRequest);
        } catch (DocumentException e) {
            throw new ValidationException(ErrorCodeEnum.FILTER_PARSER_DOM_EXCEPTION,e,filterRequest,e.getMessage());
        }
    }

    /**
     * Uses a new SAXReader on each call, with external general and parameter entities and external
     * DTD loading turned off before reading, so outside resources named in the text are not
     * loaded; a reader that refuses a feature is reported as DocumentException.
     */
    private Document parseXml(String text) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader.read(new InputSource(new StringReader(text)));
    }

	/**
	 * Reads isPatientCentric on the root's entryPointFilter child. A missing attribute counts as
	 * true and an empty value as false; otherwise Boolean.parseBoolean decides, so 'TRUE' is true
	 * and 'yes' is false.
	 */
	private boolean isPatientCentricRequest(Document filterRequestDocument) {
		Element rootElement = filterRequestDocument.getRootElement();
        Element entryPointFilterElement =
			rootElement.element("entryPointFilter");
        String isPatientCentricStr =
			entryPointFilterElement.attributeValue("isPatientCentric");
        if (isPatientCentricStr == null) {
            return true; // Treat missing attribute as true
        } else {
        	return (isPatientCentricStr != null) && (isPatientCentricStr.length() > 0)
        		&& (Boolean.parseBoolean(isPatientCentricStr) == Boolean.TRUE.booleanValue());
        }
	}

    /**
     * Removes the namespace prefix configured for the template from the element tags of the provided clinical data XML.
     * @param clinicalData the clinical data XML
     * @param templateId the template whose namespace prefix is removed
     * @return the clinical data XML without the configured namespace prefix
     */
    private String removeUnwantedNameSpaces(String clinicalData, String templateId) {
        String namespaceValue = null;
        // Templates absent from the map leave the text unchanged.
        if(namespacesMap.containsKey(templateId)) {
        	namespaceValue = namespacesMap.get(templateId);
        	// If the configured value were 'ns:', '<ns:patient>' would become '<patient>'; closing
        	// tags are untouched here because '</ns:' has '/' after '<', so the next replace
        	// handles them.
        	clinicalData = clinicalData.replace(START_TAG + namespaceValue, START_TAG);
        	clinicalData = clinicalData.replace(END_TAG + namespaceValue, END_TAG);
        }
        return clinicalData;
    }

	/**
	 * For each XPath configured for the template, detaches every selected element whose own text
	 * is exactly empty; whitespace-only text is not trimmed and is kept. Templates with no
	 * configured list come back unchanged, and the same document object is returned.
	 */
	@SuppressWarnings("unchecked")
    private Document removeEmptyElements(Document clinicalDataDocument, String templateId) throws DocumentException{
		
        List<String> emptyElementList = emptyElementListMap.get(templateId);        
        if(emptyElementList != null) {
        	for(Iterator<String> itr = emptyElementList.iterator(); itr.hasNext();){
        		String xpath = itr.next();
                List<Element> elements = clinicalDataDocument.selectNodes(xpath);
                if(elements != null && elements.size() > 0) {
                	for(Iterator<Element> elemItr = elements.iterator(); elemItr.hasNext();) {
                		Element element = elemItr.next();
                		if(element.getText() == null || element.getText().equals("")) {
                			element.detach();
                		}
                	}
                }
        	}
        }
        
		return clinicalDataDocument;
	}


	public void setTransactionManager(
			TransactionManagerInterface transactionManager) {
		this.transactionManager = transactionManager;
	}


	public void setFilterFactory(CdsFilterFactoryInterface filterFactory) {
		this.filterFactory = filterFactory;
	}


	public void setFilterPatientResolver(
			FilterPatientResolverInterface filterPatientResolver) {
		this.filterPatientResolver = filterPatientResolver;
	}


	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}


	public void setTemplateHelper(TemplateHelperInterface templateHelper) {
		this.templateHelper = templateHelper;
	}


	public void setAddPatientIdentifiers(boolean addPatientIdentifiers) {
		this.addPatientIdentifiers = addPatientIdentifiers;
	}


    public void setCdsAppName(String cdsAppName) {
        this.cdsAppName = cdsAppName;
    }

    public void setNamespacesMap(Map<String, String> namespacesMap) {
    	this.namespacesMap = namespacesMap;
    }
    
    public void setNestedElementWrapperUtil(NestedElementWrapperUtil nestedElementWrapperUtil) {
    	this.nestedElementWrapperUtil = nestedElementWrapperUtil;
    }


	public void setEmptyElementListMap(Map<String, List<String>> emptyElementListMap) {
		this.emptyElementListMap = emptyElementListMap;
	}


    public void setPathwaysAppName(String pathwaysAppName) {
        this.pathwaysAppName = pathwaysAppName;
    }

}

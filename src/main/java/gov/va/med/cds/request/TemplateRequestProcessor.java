package gov.va.med.cds.request;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exceptionframework.ExceptionHandler;
import gov.va.med.cds.filter.FilterValidatorInterface;
import gov.va.med.cds.internal.ClinicalDataServiceSynchronousInternalInterface;
import gov.va.med.cds.template.TemplateHelperInterface;
import gov.va.med.cds.xml.transform.XsltHelper;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;

/**
 * Service layer which orchestrates system resources and the application of business logic to perform all CDS
 * operations.
 */
public class TemplateRequestProcessor implements RequestProcessorInterface,ResponseValidatorMBeanInterface {

    /**
     * Constants for validation of inputs.
     */

    private static final int MAX_TEMPLATE_ID_LENGTH = 128;
    /**
     * Default cap on create, update, append and delete request size in characters;
     * setMaxCuadRequestLength overrides it.
     */
    private static final int MAX_CUAD_REQUEST_LENGTH = 10000000;
    private static final int MAX_FILTER_REQUEST_LENGTH = 10000;
    private static final int MAX_FILTER_ID_LENGTH = 128;
    private static final int MAX_REQUEST_ID_LENGTH = 256;

    /**
     * Parameter names for validation of inputs
     */

    private static final String TEMPLATE_ID_PARAMETER_NAME =  "TemplateId ";
    /**
     * Each name ends in a space so that several failing names appended together stay readable,
     * e.g. "TemplateId RequestId ".
     */
    private static final String CUAD_REQUEST_PARAMETER_NAME =  "CUADRequestXML ";
    private static final String FILTER_REQUEST_PARAMETER_NAME =  "FilterRequestXML ";
    private static final String FILTER_ID_PARAMETER_NAME =  "FilterId ";
    private static final String REQUEST_ID_PARAMETER_NAME = "RequestId ";
    
    /**
     * Child element of the filter root whose text selects the output format.
     */
    private static final String PAYLOAD_TYPE_TAG  = "payloadType";
    private static final String FHIR_NAME  = "FHIR";
    
    private ClinicalDataServiceSynchronousInternalInterface delegatingClinicalDataServiceSynchronousInternal = null;

    private TemplateHelperInterface templateHelper; //static Template behavior utilities

    private FilterValidatorInterface filterManager;

    private XsltHelper xsltHelperFHIR;
    
    //The flag which controls validation against schema for read operation
    private boolean validateReadResponseXML = false;
    
    //List template IDs for which create requests should be delegated to VistA
    private List<String> vistaCreateTemplateIdsList;

    /**
     * Starts at the default and can be changed through setMaxCuadRequestLength, unlike the other
     * fixed limits.
     */
    private int  maxCuadRequestLength = MAX_CUAD_REQUEST_LENGTH;
    
    /**
     * Check for valid (non-null, within length limits and does not contain carriage return or line feed characters)
     * read operation parameters
     * 
     * @param aTemplateId - part of the cuad request
     * @param aRequestId - header parameter for the cuad request
     */
    private void validateReadParameters(final String aTemplateId, final String aFilterId, final String aFilterRequest,
            final String aRequestId) {
        // The null check must run first: the length and CR/LF checks call length() and indexOf()
        // and would throw a NullPointerException on a null argument.
        checkForNullReadParameters(aTemplateId, aFilterId, aFilterRequest, aRequestId);
        checkReadParameterLengths(aTemplateId, aFilterId, aFilterRequest, aRequestId);
        checkForCRLFInReadParameter(aTemplateId, aFilterId, aRequestId);
    }

    private void checkForNullReadParameters(final String aTemplateId, final String aFilterId,
            final String aFilterRequest, final String aRequestId) {
        // Collects every missing parameter before throwing, so one exception names all of them.
        // Blank strings count as missing because hasText needs a non-whitespace character.
        StringBuilder nullParams = new StringBuilder();

        if (!StringUtils.hasText(aTemplateId)) {
            nullParams.append(TEMPLATE_ID_PARAMETER_NAME);
        }
        if (!StringUtils.hasText(aFilterId)) {
            nullParams.append(FILTER_ID_PARAMETER_NAME);
        }
        if (!StringUtils.hasText(aFilterRequest)) {
            nullParams.append(FILTER_REQUEST_PARAMETER_NAME);
        }
        if (!StringUtils.hasText(aRequestId)) {
            nullParams.append(REQUEST_ID_PARAMETER_NAME);
        }
        
        if (nullParams.length() > 0 ){
            throw new ValidationException(ErrorCodeEnum.READ_REQUEST_INPUT_PARAMETERS_NULL, nullParams.toString());
        }
    }

    private void checkReadParameterLengths(final String aTemplateId, final String aFilterId,
            final String aFilterRequest, final String aRequestId) {
        // Every parameter over its limit is named in a single exception; a string exactly at its
        // limit passes.
        StringBuilder longParams = new StringBuilder();
        if (aTemplateId.length() > MAX_TEMPLATE_ID_LENGTH) {
            longParams.append(TEMPLATE_ID_PARAMETER_NAME);
        }
        if (aFilterId.length() > MAX_FILTER_ID_LENGTH) {
            longParams.append(FILTER_ID_PARAMETER_NAME);
        }
        if (aFilterRequest.length() > MAX_FILTER_REQUEST_LENGTH) {
            longParams.append(FILTER_REQUEST_PARAMETER_NAME);
        }
        if (aRequestId.length() > MAX_REQUEST_ID_LENGTH) {
            longParams.append(REQUEST_ID_PARAMETER_NAME);
        }
        
        if (longParams.length() > 0 ){
            throw new ValidationException(ErrorCodeEnum.READ_REQUEST_PARAMETERS_LENGTH_INVALID, longParams.toString());
        }
    }

    /**
     * Only the template id, filter id and request id are checked; the filter request XML may
     * contain line breaks.
     */
    private void checkForCRLFInReadParameter(final String aTemplateId, final String aFilterId, final String aRequestId) {
        StringBuilder paramsWithCRLF = new StringBuilder();
        if (aTemplateId.indexOf("\n") > -1 || aTemplateId.indexOf("\r") > -1) {
            paramsWithCRLF.append(TEMPLATE_ID_PARAMETER_NAME);
        }
        if (aFilterId.indexOf("\n") > -1 || aFilterId.indexOf("\r") > -1) {
            paramsWithCRLF.append(FILTER_ID_PARAMETER_NAME);
        }
        if (aRequestId.indexOf("\n") > -1 || aRequestId.indexOf("\r") > -1) {
            paramsWithCRLF.append(REQUEST_ID_PARAMETER_NAME);
        }

        if (paramsWithCRLF.length() > 0 ){
            throw new ValidationException(ErrorCodeEnum.READ_REQUEST_PARAMETER_CONTAINS_CRLF, paramsWithCRLF.toString());
        }
    }

    /**
     * Check for valid (non-null, within length limits and does not contain carriage return or line feed characters)
     * create, update, append and delete operation parameters
     * 
     * @param aCUADRequest - part of the cuad request
     * @param aTemplateId - part of the cuad request
     * @param aRequestId - header parameter for the cuad request
     */
    private void validateCUADParameters(final String aCUADRequest, final String aTemplateId, final String aRequestId) {
        // Same order as for reads: the null check guards the length and CR/LF checks against null
        // arguments.
        checkForNullCUADParameters(aCUADRequest, aTemplateId, aRequestId);
        checkCUADParameterLengths(aCUADRequest, aTemplateId, aRequestId);
        checkForCRLFInCUADParameter(aTemplateId, aRequestId);
    }

    private void checkForNullCUADParameters(final String aCUADRequest, final String aTemplateId,
            final String aRequestId) {
        StringBuilder nullParams = new StringBuilder();

        if (!StringUtils.hasText(aCUADRequest)) {
            nullParams.append(CUAD_REQUEST_PARAMETER_NAME);
        }
        if (!StringUtils.hasText(aTemplateId)) {
            nullParams.append(TEMPLATE_ID_PARAMETER_NAME);
        }
        if (!StringUtils.hasText(aRequestId)) {
            nullParams.append(REQUEST_ID_PARAMETER_NAME);
        }
        
        if (nullParams.length() > 0 ){
            throw new ValidationException(ErrorCodeEnum.WRITE_REQUEST_INPUT_PARAMETERS_NULL, nullParams.toString());
        }
    }

    private void checkCUADParameterLengths(final String aCUADRequest, final String aTemplateId, final String aRequestId) {
        StringBuilder longParams = new StringBuilder();

        // Compared against the configurable limit, not the constant, so a changed setting applies
        // here at once.
        if (aCUADRequest.length() > maxCuadRequestLength) {
            longParams.append(CUAD_REQUEST_PARAMETER_NAME);
        }
        if (aTemplateId.length() > MAX_TEMPLATE_ID_LENGTH) {
            longParams.append(TEMPLATE_ID_PARAMETER_NAME);
        }
        if ( aRequestId.length() > MAX_REQUEST_ID_LENGTH) {
            longParams.append(REQUEST_ID_PARAMETER_NAME);
        }
        
        if (longParams.length() > 0 ){
            throw new ValidationException(ErrorCodeEnum.WRITE_REQUEST_PARAMETERS_LENGTH_INVALID, longParams.toString());
        }
    }

    /**
     * The request XML itself is not checked for CR/LF, only the template id and request id.
     */
    private void checkForCRLFInCUADParameter(final String aTemplateId, final String aRequestId) {
        StringBuilder paramsWithCRLF = new StringBuilder();
        if (aTemplateId.indexOf("\n") > -1 || aTemplateId.indexOf("\r") > -1) {
            paramsWithCRLF.append(TEMPLATE_ID_PARAMETER_NAME);
        }
        if (aRequestId.indexOf("\n") > -1 || aRequestId.indexOf("\r") > -1) {
            paramsWithCRLF.append(REQUEST_ID_PARAMETER_NAME);
        }

        if (paramsWithCRLF.length() > 0 ){
            throw new ValidationException(ErrorCodeEnum.WRITE_REQUEST_PARAMETER_CONTAINS_CRLF, paramsWithCRLF.toString());
        }
    }

    /**
     * Performs common steps associated with template-based retrieval.
     * 
     * The set of steps includes:
     * 
     * <ol>
     * <li>Validate input parameters</li>
     * <li>Validate filter</li>
     * <li>Obtain data (Delegating layer call).</li>
     * <li>Aggregate, sequence and organize results (using plugins for this template).</li>
     * <li>Transform the result to FHIR if requested.</li>
     * </ol>
     * 
     * @param aTemplateId - ID of requested template.
     * @param aFilterRequest - Filter in XML format.
     * @param aFilterId - Filter set ID.
     * @param aRequestId - Request ID used to log request/response.
     */
    @Override
    public Document readClinicalData(final String aTemplateId, final String aFilterRequest, final String aFilterId,
            final String aRequestId) {

        // Any exception from validation onward is turned into an error document by
        // processException, so callers get a Document, or null if building the error fails too.
        Document responseDocument = null;
        try {
            validateReadParameters(aTemplateId, aFilterId,  aFilterRequest,  aRequestId);
              
            // Initialize response document
            responseDocument = DocumentHelper.createDocument();

            // Make sure that filter is valid for template ; throws an exception if it is not
            filterManager.validateFilterXml(aFilterId, aFilterRequest);

            // Get resource pages
            List<Document> readResponses = delegatingClinicalDataServiceSynchronousInternal.readClinicalData(
                    aFilterRequest, aFilterId, aTemplateId, aRequestId);

            // Aggregate resource pages
            responseDocument = templateHelper.getResponseAggregator(aTemplateId).aggregateResponses(readResponses);

            // Sequence response
            responseDocument =    templateHelper.getResponseSequencer(aTemplateId).sequence(aTemplateId, responseDocument, validateReadResponseXML);

            // An organizer is optional per template; when none is configured, the sequenced
            // document is returned unchanged.
            if (templateHelper.getResponseOrganizer(aTemplateId) != null) {
                //Organize response
                responseDocument = templateHelper.getResponseOrganizer(aTemplateId).organize(aFilterRequest, responseDocument);

            }
            
            //Convert Response to FHIR payload type if needed
            if ( isFHIRrequest(aFilterRequest) ){
                // Runs last so the stylesheet sees the final aggregated, sequenced and organized
                // document.
                responseDocument =  transformToFHIR(responseDocument, aTemplateId, aFilterRequest, aFilterId,  aRequestId); 
            }

        } catch (Exception e) {
            // The six-argument variant is used so the error document can also be converted to FHIR
            // when the filter asks for it.
            responseDocument = processException(e, aTemplateId, aFilterRequest, aFilterId, aRequestId, 
                    templateHelper.getApplicationName(aTemplateId));
        }

        return responseDocument;
    }

    /*
     * Transform the payload into a FHIR document using the template's stylesheet.
     */
    private Document transformToFHIR(Document responseDocument, String aTemplateId, String aFilterRequest, String aFilterId,
            String aRequestId) {

        // The stylesheet key is the template id plus ".xsl"; trim removes only whitespace at the
        // ends of the whole key, so " Abc" gives "Abc.xsl".
        String xsltKey = aTemplateId + ".xsl";
             
        try {
            // On failure, the transformation error is returned as an error document in place of
            // the response, untransformed, as transforming it could fail again.
            responseDocument =  xsltHelperFHIR.transformMessage(responseDocument.asXML(), xsltKey.trim()); 
        } catch (Exception e) {
            responseDocument = ExceptionHandler.handleException(e, aTemplateId, aFilterRequest, aFilterId, aRequestId, 
                    templateHelper.getApplicationName(aTemplateId));
        } 

        return responseDocument;
    }

    /**
     * True only when the filter root has a direct payloadType child whose text is "FHIR", in any
     * letter case. getDocument throws on an empty or malformed filter.
     */
    private boolean isFHIRrequest(String aFilterRequest){

        boolean result =  false;
        Document filterRequestDocument = getDocument(aFilterRequest);
        Element rootElement =  filterRequestDocument.getRootElement();
        Node  payloadTypeElement =  rootElement.selectSingleNode(PAYLOAD_TYPE_TAG);
        if ( payloadTypeElement != null ){
            if (payloadTypeElement.getText().equalsIgnoreCase(FHIR_NAME)) {
                result =  true;
            }
        }

        return result;
    }

    /**
     * Used by the write operations, which have no filter. The error document is never converted to
     * FHIR, and null is returned if the handler itself throws.
     */
    private Document processException(Exception anException, String aTemplateId, String aRequestId, 
            String anAppName) {

        Document errorResponseDocument = null;

        try {
            errorResponseDocument = ExceptionHandler.handleException(anException, aTemplateId, aRequestId, 
                    anAppName);
        } catch (Exception inner) {
            // Ignored; a null error response is returned
        }

        return errorResponseDocument;

    }

    /**
     * If the filter is empty or not well-formed, isFHIRrequest throws, and the untransformed error
     * document built just before is returned.
     */
    private Document processException(Exception anException, String aTemplateId, String aFilterRequest,
            String aFilterId, String aRequestId, String anAppName) {

        Document errorResponseDocument = null;

        try {
            errorResponseDocument = ExceptionHandler.handleException(anException, aTemplateId, aFilterRequest,
                    aFilterId, aRequestId, anAppName);

            //Convert Response to FHIR payload type if needed
            if ( isFHIRrequest(aFilterRequest) ){
                errorResponseDocument =  transformToFHIR(errorResponseDocument, aTemplateId, aFilterRequest, aFilterId,  aRequestId); 
            }
            
        } catch (Exception inner) {
            // Ignored; whatever error response was built so far is returned
        }

        return errorResponseDocument;

    }

    /**
     * Writes a create request through the delegating layer and aggregates the responses.
     * 
     * @param aWriteRequest
     * @param aTemplateId
     * @param aRequestId
     */
    private Document writeClinicalData(final String aWriteRequest, final String aTemplateId, final String aRequestId) {

        // Throws on failure; the calling write operation turns the exception into an error
        // document.
        Document responseDocument = null;
           
        // Initialize response document
        responseDocument = DocumentHelper.createDocument();
    
        // Create resources
        List<Document> createResponses = delegatingClinicalDataServiceSynchronousInternal.writeClinicalData(aWriteRequest,
                aTemplateId, aRequestId);

        // Aggregate 
        responseDocument = templateHelper.getResponseAggregator(aTemplateId).aggregateResponses(createResponses);

       // Several responses from the delegating layer are merged into one document by the
       // template's aggregator.
       return responseDocument;
    }
    
    /**
     * Validates the parameters and creates clinical data, either through VistA or the delegating layer.
     * 
     * @param aCreateRequest - the request in XML format
     * @param aTemplateId - ID of requested template.
     * @param aRequestId - Request ID used to log request/response.
     */
    @Override
    public Document createClinicalData(final String aCreateRequest, final String aTemplateId, final String aRequestId) {

        // vistaCreateTemplateIdsList must be set before this runs; a template id in that list is
        // created through writeClinicalData, any other goes to the delegating create operation.
        Document writeResponse = null;

        try {
            validateCUADParameters(aCreateRequest, aTemplateId, aRequestId);

            //Determine if the request should be delegated to VistA for creating.
            boolean delegateToVistA = vistaCreateTemplateIdsList.contains(aTemplateId);
            
            if (delegateToVistA) {
                // This path aggregates a list of responses, while the other path returns a single
                // Document as is.
                writeResponse = writeClinicalData(aCreateRequest, aTemplateId, aRequestId);
            } else {
                writeResponse = delegatingClinicalDataServiceSynchronousInternal.createClinicalData(aCreateRequest,
                        aTemplateId, aRequestId);
            }
            

        } catch (Exception anExcept) {
            // The four-argument variant is used because write requests have no filter or FHIR
            // conversion.
            writeResponse = processException(anExcept, aTemplateId, aRequestId, 
                    templateHelper.getApplicationName(aTemplateId));
        }

        return writeResponse;
    }

    /**
     * Validates the parameters and passes the create-or-update request to the delegating layer's create operation.
     * 
     * @param aCreateOrUpdateRequest - the request in XML format
     * @param aTemplateId - ID of requested template.
     * @param aRequestId - Request ID used to log request/response.
     */
    @Override
    public Document createOrUpdateClinicalData(final String aCreateOrUpdateRequest, final String aTemplateId,
            final String aRequestId) {

        Document writeResponse = null;

        try {
            validateCUADParameters(aCreateOrUpdateRequest, aTemplateId, aRequestId);
            // Create-or-update goes through the same delegating create operation as a plain
            // create.
            writeResponse = delegatingClinicalDataServiceSynchronousInternal.createClinicalData(aCreateOrUpdateRequest,
                    aTemplateId, aRequestId);
        } catch (Exception anExcept) {
            writeResponse = processException(anExcept, aTemplateId, aRequestId, 
                    templateHelper.getApplicationName(aTemplateId));
        }

        return writeResponse;
    }

    /**
     * Validates the parameters and updates clinical data through the delegating layer.
     * 
     * @param anUpdateRequest - the request in XML format
     * @param aTemplateId - ID of requested template.
     * @param aRequestId - Request ID used to log request/response.
     */
    @Override
    public Document updateClinicalData(final String anUpdateRequest, final String aTemplateId, final String aRequestId) {

        Document writeResponse = null;

        try {
            validateCUADParameters(anUpdateRequest, aTemplateId, aRequestId);
            writeResponse = delegatingClinicalDataServiceSynchronousInternal.updateClinicalData(anUpdateRequest,
                    aTemplateId, aRequestId);
        } catch (Exception anExcept) {
            writeResponse = processException(anExcept, aTemplateId, aRequestId, 
                    templateHelper.getApplicationName(aTemplateId));
        }

        return writeResponse;
    }

    /**
     * Validates the parameters and appends clinical data through the delegating layer.
     * 
     * @param anAppendRequest - the request in XML format
     * @param aTemplateId - ID of requested template.
     * @param aRequestId - Request ID used to log request/response.
     */
    @Override
    public Document appendClinicalData(final String anAppendRequest, final String aTemplateId, final String aRequestId) {

        Document writeResponse = null;

        try {
            validateCUADParameters(anAppendRequest, aTemplateId, aRequestId);
            writeResponse = delegatingClinicalDataServiceSynchronousInternal.appendClinicalData(anAppendRequest,
                    aTemplateId, aRequestId);
        } catch (Exception anExcept) {
            writeResponse = processException(anExcept, aTemplateId, aRequestId, 
                    templateHelper.getApplicationName(aTemplateId));
        }

        return writeResponse;
    }

    /**
     * Validates the parameters and deletes clinical data through the delegating layer.
     * 
     * @param aDeleteRequest - the request in XML format
     * @param aTemplateId - ID of requested template.
     * @param aRequestId - Request ID used to log request/response.
     */
    @Override
    public Document deleteClinicalData(final String aDeleteRequest, final String aTemplateId, final String aRequestId) {

        Document writeResponse = null;

        try {
            validateCUADParameters(aDeleteRequest, aTemplateId, aRequestId);
            writeResponse = delegatingClinicalDataServiceSynchronousInternal.deleteClinicalData(aDeleteRequest,
                    aTemplateId, aRequestId);
        } catch (Exception anExcept) {
            writeResponse = processException(anExcept, aTemplateId, aRequestId, 
                    templateHelper.getApplicationName(aTemplateId));
        }

        return writeResponse;
    }

    /**
     * 
     * @param aFilterManager
     */
    public void setFilterManager(final FilterValidatorInterface aFilterManager) {
        this.filterManager = aFilterManager;
    }

    
    public void setXsltHelperFHIR(XsltHelper aXsltHelper) {
        this.xsltHelperFHIR = aXsltHelper;
    }

    /**
     * @param aDelegatingClinicalDataServiceSynchronousInternal
     */
    public void setDelegatingClinicalDataServiceSynchronousInternal(
            final ClinicalDataServiceSynchronousInternalInterface aDelegatingClinicalDataServiceSynchronousInternal) {
        this.delegatingClinicalDataServiceSynchronousInternal = aDelegatingClinicalDataServiceSynchronousInternal;
    }

    /**
     * @param aTemplateHelper
     */
    public void setTemplateHelper(final TemplateHelperInterface aTemplateHelper) {
        this.templateHelper = aTemplateHelper;
    }

    /**
     * @return boolean
     */
    public boolean isValidateReadResponseXML() {
        return validateReadResponseXML;
    }

    /**
     * @param aValidateReadResponseXML
     */
    public void setValidateReadResponseXML(boolean aValidateReadResponseXML) {
        this.validateReadResponseXML = aValidateReadResponseXML;
    }

    public void setVistaCreateTemplateIdsList(List<String> aVistaCreateTemplateIdsList) {
        vistaCreateTemplateIdsList = aVistaCreateTemplateIdsList;
    }

    public void setMaxCuadRequestLength(int aMaxCuadRequestLength) {
        // Applies to create, update, append and delete requests; read filters keep the fixed
        // 10,000 limit.
        this.maxCuadRequestLength = aMaxCuadRequestLength;
    }
    
    
    /**
     * Parses the filter XML; null or empty input throws IllegalArgumentException rather than
     * ValidationException.
     */
    public Document getDocument(final String aFilterRequest) throws ValidationException {

        if (aFilterRequest == null || aFilterRequest.length() == 0) {
            throw new IllegalArgumentException();
        }

        Document filterRequestDocument = null;
        try {
            SAXReader reader = new SAXReader();
            // External general and parameter entities and external DTD loading are disabled, so
            // parsing request text never reads outside resources.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            filterRequestDocument = reader.read(new StringReader(aFilterRequest));
        } catch (DocumentException e) {
            // Both parser failures map to the same error code, and the original cause is not kept.
            throw new ValidationException(ErrorCodeEnum.FILTER_PARSER_DOM_EXCEPTION);
        } catch (SAXException e) {
            throw new ValidationException(ErrorCodeEnum.FILTER_PARSER_DOM_EXCEPTION);
        }
        return filterRequestDocument;
    }
    
    
}

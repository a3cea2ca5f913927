package gov.va.med.cds.exceptionframework;

import gov.va.med.cds.clinicaldata.vhim400.ClinicalDataResponseInterface;
import gov.va.med.cds.clinicaldata.vhim400.PathwaysDataResponseInterface;
import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exception.InitializationException;
import gov.va.med.cds.exception.SystemException;
import gov.va.med.cds.request.ErrorSectionHelperInterface;
import gov.va.med.cds.template.TemplateHelperInterface;
import gov.va.med.cds.util.LogMessageUtil;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;

/**
 * Exception handler for Clinical Data Services (CDS) and Pathways. It builds error
 * response documents from incoming exceptions and logs them through the guaranteed logger.
 */


public class ExceptionHandler implements InitializingBean {

	/**
	 * All wiring fields below are static, so one configured bean serves every caller of the static
	 * methods.
	 */
	private static final Log logger = LogFactory.getLog(ExceptionHandler.class);

	private static final String REQUEST_ID_NOT_SET = "request_id_not_set";
	/**
	 * This is the pre-defined templateId that must be used for
	 * responses.
	 */
	private static final String CDS_RESPONSE_TEMPLATE_ID =  "CdsResponse400";
	private static final String PATHWAYS_RESPONSE_TEMPLATE_ID =  "PathwaysResponse400";
	
	/**
	 * Compared against applicationName to choose between the CDS and Pathways response documents;
	 * unset names match nothing.
	 */
	private static String cdsAppName = null;
	private static String pathwaysAppName = null;
	
	/**
	 * The logger singleton
	 */
	private static ExceptionLoggerInterface guaranteedLogger = null;

	/**
	 * TemplateHelper singleton.  
	 */
	private static TemplateHelperInterface templateHelper = null;

	/**
	 * CdsResponse template singleton.  
	 */
	private static ClinicalDataResponseInterface clinicalDataResponse = null;

	/**
	 * Default Pathways response singleton.  
	 */
	private static PathwaysDataResponseInterface pathwaysDataResponse = null;
	
	/**
	 * Map of ids to configured Pathways responses.  
	 */
	private static Map<String, PathwaysDataResponseInterface> pathwaysConfigurableResponseMap = null;

	/**
	 * Map of filterId to template ids.
	 */
	private static Map<String, String> pathwaysFilterTemplateMap = null;

	/**
	 * Creates error response based on the incoming exception.
	 * @param exception The exception to be analyzed and handled.
	 * @param templateId The response template id.
	 * @param requestId The request id issued to the incoming request.
	 * @param applicationName Used to distinguish whether to return Pathways or Cds 'out' template
	 * @return A formatted 'out' message including zero or more data sections and error sections.
	 */
	public static Document handleException(Exception exception,
			String templateId,  String requestId, String applicationName) {
		// Null document means a fresh empty response is built from the template.
		return handleExceptionInternal(null, exception, templateId, requestId, applicationName);
	}

	/**
	 * This is used by handlers of Pathways Read Request handlers.
	 * Creates error response based on the incoming exception.
	 * @param exception The exception to be analyzed and handled.
	 * @param templateId The response template id.
	 * @param requestXml The filter xml.
	 * @param filterId The id of the filter xml.
	 * @param requestId The request id issued to the incoming request.
	 * @param applicationName  Application name or type
	 * @return A formatted 'out' message including zero or more data sections and error sections.
	 */
	public static Document handleException(Exception exception,
			String templateId,  String requestXml, String filterId, String requestId, String applicationName) {
		return handleExceptionInternal(null, exception, templateId, requestXml, filterId, requestId, applicationName);
	}

	/**
	 * Creates error response and appends to passed incomingReponse
	 * @param incomingResponse The response to which a childDocument representing 
	 * the error will be appended.
	 * @param exception The exception to be analyzed and handled.
	 * @param templateId The template to use as the basis for response. 
	 * @return A formatted 'out' message including zero or more data sections and error sections.
	 */	
	public static Document handleException(Document incomingResponse,
			Exception exception, String templateId, String requestId, String applicationName) {
		return handleExceptionInternal(incomingResponse, exception, templateId, requestId, applicationName);
	}


	private static Document handleExceptionInternal( Document clinicalDataDocument,
			Exception exception, String templateId, String requestId, String applicationName) {
		// A blank applicationName is the template's, or CDS without a template id; a blank
		// templateId is then defaulted by application.
		if (!StringUtils.hasText(applicationName)) {
			applicationName = StringUtils.hasText(templateId) ? templateHelper.getApplicationName(templateId) : cdsAppName;
		}
		if (!StringUtils.hasText(templateId)) {
			if(applicationName.equals(cdsAppName))
				templateId = CDS_RESPONSE_TEMPLATE_ID;
			else if(applicationName.equals(pathwaysAppName))
				templateId = PATHWAYS_RESPONSE_TEMPLATE_ID;
		}

		if (!StringUtils.hasText(requestId)) {
			requestId = REQUEST_ID_NOT_SET;
		}
		// If applicationName matches neither configured name, this stays null and the error
		// section is built on a null document.
		if (clinicalDataDocument == null) {
			clinicalDataDocument = createClinicalDataDocument(templateId, requestId, applicationName);
		}
		// Non-CDS exceptions are wrapped as ROOT_CAUSE_MSG SystemExceptions so they are logged and
		// answered the same way.
		if (exception instanceof AbstractCdsBaseException) {
			clinicalDataDocument = handleCdsException((AbstractCdsBaseException) exception, 
					clinicalDataDocument, templateId, requestId, applicationName);
		}
		else { 
			// In this case, we will follow the same flow as though a SystemException was thrown
			// so that it gets properly logged and replied to.			
			ErrorCodeEnum errorCodeEnum = ErrorCodeEnum.ROOT_CAUSE_MSG;
			// handleCdsException appends the exception's own message as the cause's message.
			String[] msg = { "Non CDS exception occured in CDS Application: " + exception.getClass().getName() };
			String clientMessage = ExceptionUtil.formatMessage(errorCodeEnum.getClientMessage(), msg);
			SystemException se = new SystemException(errorCodeEnum, exception, clientMessage);
			clinicalDataDocument = handleCdsException(se, 
					clinicalDataDocument, templateId, requestId, applicationName);
		}
		return clinicalDataDocument;
	}

	/**
	 * This is used by handlers of Pathways Read Request handlers.
	 * @see handleCdsException
	 */
	private static Document handleExceptionInternal( Document clinicalDataDocument,
			Exception exception, String templateId, String requestXml, String filterId, String requestId, String applicationName) {
		if (!StringUtils.hasText(applicationName)) {
			// Unlike the other overload, a blank application name defaults to CDS even with a
			// template id, without asking the template helper.
			applicationName = cdsAppName;
		}
		if (!StringUtils.hasText(templateId)) {
			if(applicationName.equals(cdsAppName))
				templateId = CDS_RESPONSE_TEMPLATE_ID;
			else if(applicationName.equals(pathwaysAppName)) {
				// Pathways template id is derived from filterId, or from the filterId inside
				// requestXml, falling back to the default Pathways template.
				templateId = getPathwaysTemplateId(templateId, requestXml, filterId, requestId,
						applicationName);
			}
		}
		if (!StringUtils.hasText(requestId)) {
			requestId = REQUEST_ID_NOT_SET;
		}
		if (clinicalDataDocument == null) {
			// Only a READ_REQUEST_INPUT_PARAMETERS_NULL error uses the filter-aware document
			// builder; every other error gets the plain empty document.
			if (exception instanceof AbstractCdsBaseException
					&& ((AbstractCdsBaseException)exception).getErrorCode().equals(ErrorCodeEnum.READ_REQUEST_INPUT_PARAMETERS_NULL)) {
				clinicalDataDocument = createClinicalDataDocument(templateId, requestXml, filterId, requestId, applicationName);
			}
			else {
				clinicalDataDocument = createClinicalDataDocument(templateId, requestId, applicationName);
			}
		}
		if (exception instanceof AbstractCdsBaseException) {
			clinicalDataDocument = handleCdsException((AbstractCdsBaseException) exception, 
					clinicalDataDocument, templateId, requestId, applicationName);
		}
		else { 
			// In this case, we will follow the same flow as though a SystemException was thrown
			// so that it gets properly logged and replied to.			
			ErrorCodeEnum errorCodeEnum = ErrorCodeEnum.ROOT_CAUSE_MSG;
			// handleCdsException appends the exception's own message as the cause's message.
			String[] msg = { "Non CDS exception occured in CDS Application: " + exception.getClass().getName() };
			String clientMessage = ExceptionUtil.formatMessage(errorCodeEnum.getClientMessage(), msg);
			SystemException se = new SystemException(errorCodeEnum, exception, clientMessage);
			clinicalDataDocument = handleCdsException(se, 
					clinicalDataDocument, templateId, requestId, applicationName);
		}
		return clinicalDataDocument;
	}

	/**
	 * Any templateId passed in is ignored; the result is never blank, falling back to
	 * PATHWAYS_RESPONSE_TEMPLATE_ID when no filter mapping exists.
	 */
	private static String getPathwaysTemplateId(String templateId,
			String requestXml, String filterId, String requestId,
			String applicationName) {
		if (!StringUtils.hasText(filterId)) {
			if (StringUtils.hasText(requestXml)) {
				filterId = getFilterIdFromXml(templateId, requestXml, requestId,
						applicationName);
			}
			if (!StringUtils.hasText(filterId)) {
				templateId = PATHWAYS_RESPONSE_TEMPLATE_ID;
			}
			else {
				// pathwaysFilterTemplateMap is not checked in afterPropertiesSet, so it must be
				// set before this path runs.
				templateId = pathwaysFilterTemplateMap.get(filterId);
			}
		}
		else {
			templateId = pathwaysFilterTemplateMap.get(filterId);
		}
		if (!StringUtils.hasText(templateId)) {
			templateId = PATHWAYS_RESPONSE_TEMPLATE_ID;
		}
		return templateId;
	}

	/**
	 * This method may be invoked by custom exception handling along side the ExceptionHandler from the subclass.
	 * It is simply added as a means to enable custom handling to log, but not specifically build an exception.
	 * @param exception
	 * @param templateId
	 * @param requestId
	 * @param applicationName
	 */
	public static void logRootException(Exception exception, String templateId, String requestId, String applicationName)
	{
		ErrorCodeEnum errorCodeEnum = ErrorCodeEnum.ROOT_CAUSE_MSG;
		String[] msg = { "Non CDS exception occured in CDS Application: " + exception.getClass().getName() + " The message is: " + exception.getMessage() };
		String clientMessage = ExceptionUtil.formatMessage(errorCodeEnum.getClientMessage(), msg);
		SystemException se = new SystemException(errorCodeEnum, exception, clientMessage);
		ExceptionInfo exceptionInfo = getExceptionInfo(se, clientMessage, errorCodeEnum, errorCodeEnum.getLoggingSeverity());
		getGuaranteedLogger().log(exceptionInfo, clientMessage, templateId, requestId, applicationName);
	}

	private static Document createClinicalDataDocument(String templateId,
			String requestId, String applicationName) {
		Document clinicalDataDocument = null;
		PathwaysDataResponseInterface pathwaysResponse = null;
		// A template with no configured Pathways response falls back to the default
		// pathwaysDataResponse.
		if(applicationName.equals(pathwaysAppName)) {
			pathwaysResponse = getPathwaysConfigurableDataResponse(templateId);
			if (pathwaysResponse == null) {
				pathwaysResponse = pathwaysDataResponse;
			}
			clinicalDataDocument = pathwaysResponse.buildEmptyPathwaysDocumentWithoutPatient(templateId, requestId);
		}  else if(applicationName.equals(cdsAppName)) {
			clinicalDataDocument = clinicalDataResponse.buildEmptyClinicalDocumentWithoutPatient(templateId, requestId);
		}
	
		// Null when applicationName matches neither configured name.
		return clinicalDataDocument;
	}
	
	/**
	 * This is used by handlers of Pathways Read Request handlers.
	 * @see createClinicalDataDocument
	 */
	@SuppressWarnings("deprecation")
	private static Document createClinicalDataDocument(String templateId,
			String requestXml, String filterId, String requestId,
			String applicationName) {
		Document clinicalDataDocument = null;
		PathwaysDataResponseInterface pathwaysResponse = null;
		if(applicationName.equals(pathwaysAppName)) {
			pathwaysResponse = getConfiguredPathwaysDataResponse(templateId, requestXml, filterId, requestId, applicationName);
			// The default template gets a document without a patient section; any other template
			// id gets one with it.
			if ( templateId.equals(PATHWAYS_RESPONSE_TEMPLATE_ID) ) {
				clinicalDataDocument = pathwaysResponse.buildEmptyPathwaysDocumentWithoutPatient(templateId, requestId);
			} else {
				clinicalDataDocument = pathwaysResponse.buildEmptyPathwaysDocumentWithPatient(templateId, requestId);
			}
		}  else if(applicationName.equals(cdsAppName)) {
			if ( templateId.equals(CDS_RESPONSE_TEMPLATE_ID) ) {
				clinicalDataDocument = clinicalDataResponse.buildEmptyClinicalDocumentWithoutPatient(templateId, requestId);
			} else {
				clinicalDataDocument = clinicalDataResponse.buildEmptyClinicalDocument(templateId, requestId);
			}

		}
	
		return clinicalDataDocument;
	}
	
	/**
	 * This is used by handlers of Pathways Read Request handlers.
	 * Returns pathways data response in the following order:
	 * 1) Using supplied templateId if it is not PATHWAYS_RESPONSE_TEMPLATE_ID
	 * 2) Using supplied filterId if templateid is PATHWAYS_RESPONSE_TEMPLATE_ID
	 * 3) Using the filterId read from requestXml as map key used to lookup a PathwaysDataResponseInterface
	 *    object in case templateid is PATHWAYS_RESPONSE_TEMPLATE_ID and filterId not supplied
	 * 4) Using a default pathwaysDataResponse when all else fails.
	 * @param templateId
	 * @param requestXml
	 * @param filterId
	 * @param requestId
	 * @param applicationName
	 * @return the Pathways data response to build the document with
	 */
	private static PathwaysDataResponseInterface getConfiguredPathwaysDataResponse(String templateId, String requestXml, String filterId, String requestId,
			String applicationName) {
		PathwaysDataResponseInterface pathwaysResponse;
		// Lookup order: explicit templateId, then filterId, then the filterId from requestXml,
		// then the default response.
		if ( templateId.equals(PATHWAYS_RESPONSE_TEMPLATE_ID) ){
			if (!StringUtils.hasText(filterId)) {
				if (!StringUtils.hasText(requestXml)) {
					pathwaysResponse = pathwaysDataResponse;
				} else {
					filterId = getFilterIdFromXml(templateId, requestXml, requestId,
							applicationName);
					pathwaysResponse = getPathwaysConfigurableDataResponse(filterId);
				}
			} else {
				pathwaysResponse = getPathwaysConfigurableDataResponse(filterId);
			}
		} else {
			pathwaysResponse = getPathwaysConfigurableDataResponse(templateId);
		}
		if (pathwaysResponse == null) {
			pathwaysResponse = pathwaysDataResponse;
		}
		return pathwaysResponse;
	}
	
	private static String getFilterIdFromXml(String templateId,
			String requestXml, String requestId, String applicationName) {
		String filterId = null;
		SAXReader reader = new SAXReader();
		// Do not resolve external entities or DTDs from the incoming filter XML
		try {
			// External entities and DTDs are switched off on the incoming filter XML; if the
			// parser refuses, parsing goes on with a warning.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			logger.warn("Unable to disable external entity processing for filter XML parsing.", e);
		}
		Document document = null;
		try { 
			// Uses the platform default charset to turn the string into bytes.
			document = reader.read(new ByteArrayInputStream(requestXml.getBytes()));
		} catch (DocumentException e) {
			logger.fatal(LogMessageUtil.buildMessage(
					templateId, requestId, applicationName,
					"Error parsing filter XML during the read request processing. "),
					e);
		}
		if ( document != null) {
			// Expects a "filter" root in the "filter" namespace prefix with a filterId child; any
			// other shape yields null.
			Node filterIdNode = document.selectSingleNode("/filter:filter/filterId");
			if (filterIdNode != null) {
				filterId = filterIdNode.getText();
			}
		}
		return filterId;
	}
	

	private static Document handleCdsException(AbstractCdsBaseException cdsException,
			Document clinicalDocument, String templateId, String requestId, String applicationName) {

		ErrorCodeEnum errorCodeEnum =  cdsException.getErrorCode();
		
		String clientMessage = ExceptionUtil.formatMessage(errorCodeEnum.getClientMessage(),
				cdsException.getCustomMsgValues());
		// Appends the cause message, e.g. "Template not found" plus ": timeout" gives "Template
		// not found: timeout".
		if (cdsException.getCause() != null) {
			clientMessage = String.format("%s%s%s", clientMessage,  ": ", cdsException.getCause().getMessage());
		}
		
		ExceptionInfo exceptionInfo = getExceptionInfo(cdsException,
				clientMessage, errorCodeEnum, errorCodeEnum.getLoggingSeverity());
		// Logging happens before the error section is built, so the error is recorded even if
		// building fails.
		getGuaranteedLogger().log(exceptionInfo,
				clientMessage, templateId, requestId, applicationName);
		ErrorSectionHelperInterface errorSectionHelper = getErrorSectionHelper(templateId);
		
		// With no error section helper for the template, the response is rebuilt from the
		// application's default template; any document passed in is dropped.
		if (errorSectionHelper == null) {
			
			if(applicationName.equals(cdsAppName))
				templateId = CDS_RESPONSE_TEMPLATE_ID;
			else if(applicationName.equals(pathwaysAppName))
				templateId = PATHWAYS_RESPONSE_TEMPLATE_ID;
			clinicalDocument = createClinicalDataDocument(templateId, requestId, applicationName);
			errorSectionHelper = getErrorSectionHelper(templateId);
		} 
		// Throws NullPointerException if the default template also has no helper.
		return errorSectionHelper.buildErrorSection(clinicalDocument, exceptionInfo, requestId);
	}
	
	private static ErrorSectionHelperInterface getErrorSectionHelper(
			String templateId) {
		ErrorSectionHelperInterface errorSectionHelper = null;
		// A blank template id is treated as a configuration failure and thrown, not defaulted.
		if (StringUtils.hasText(templateId)) { 
			errorSectionHelper = templateHelper.getErrorSectionHelper(templateId);
		} else {
			throw new InitializationException(ErrorCodeEnum.TEMPLATE_ID_NULL);
		}
		return errorSectionHelper;
	}

	/**
	 * To be set by Spring.
	 * @param guaranteedLogger
	 */
	public static void setGuaranteedLogger(
			ExceptionLoggerInterface guaranteedLogger) {
		ExceptionHandler.guaranteedLogger = guaranteedLogger;
	}

	/**
	 * To be set by Spring.
	 * @param templateHelper
	 */
	public static void setTemplateHelper(TemplateHelperInterface templateHelper) {
		ExceptionHandler.templateHelper = templateHelper;
	}
	
	/**
	 * To be set by Spring.
	 * @param clinicalDataResponse the clinicalDataResponse to set
	 */
	public static void setClinicalDataResponse(ClinicalDataResponseInterface clinicalDataResponse) {
		ExceptionHandler.clinicalDataResponse = clinicalDataResponse;
	}

	
	private static ExceptionInfo getExceptionInfo(Throwable businessException,
			String clientMessage, ErrorCodeEnum errorCode, LoggingSeverity loggingSeverity) {
		
		ExceptionInfo exceptionInfo = new ExceptionInfo();
		exceptionInfo.setClientMessage(clientMessage);
		exceptionInfo.setErrorCode(errorCode);
		exceptionInfo.setException(businessException);
		exceptionInfo.setExceptionMessage(businessException.getMessage());
		exceptionInfo.setLoggingSeverity(loggingSeverity);
		return exceptionInfo;
	}

	/**
	 * @return Returns the logger.
	 */
	public static ExceptionLoggerInterface getGuaranteedLogger() {
		return guaranteedLogger;
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {
		
		if (guaranteedLogger == null) {
			throw new InitializationException(ErrorCodeEnum.GUARANTEED_LOGGER_NOT_CONFIGURED_AND_NULL);
		}
		if (templateHelper == null) {
			throw new InitializationException(ErrorCodeEnum.TEMPLATE_HELPER_CONFIGURATION_EXCEPTION,
					this.getClass().getName());
		}
		if (clinicalDataResponse == null) {
			throw new InitializationException(ErrorCodeEnum.MISSING_CLINICAL_DATA_RESPONSE_EXCEPTION,
					this.getClass().getName());
		}
		if (pathwaysConfigurableResponseMap == null) {
			throw new InitializationException(ErrorCodeEnum.MISSING_CONFIGURABLE_PATHWAYS_DATA_RESPONSE_MAP_EXCEPTION,
					this.getClass().getName());
		}

	}
	
	/**
	 * Examine the provided CDS response document to see if any errors or warnings are present.
	 * Should only be called within the context of synchronous call.  Otherwise, caller 
	 * should assume that responses are no longer ordered in the same flow. 
	 * @param clinicalDataDocument to be examined for errors
	 * @param templateId to be used to derive internal templates.
	 * @return true if the response contains errors, else false.
	 */
	public static boolean hasErrors(Document clinicalDataDocument, String templateId) {
		// Counts all error types; any count above zero means errors.
		return (templateHelper.getErrorSectionHelper(templateId).getErrorCount(ErrorSectionHelperInterface.ErrorType.ALL,
				clinicalDataDocument) > 0) ? true : false;
	}

	/**
	 * @return Returns the templateHelper.
	 */
	public static TemplateHelperInterface getTemplateHelper() {
		return templateHelper;
	}

	/**
	 * @return Returns the clinicalDataResponse.
	 */
	public static ClinicalDataResponseInterface getClinicalDataResponse() {
		return clinicalDataResponse;
	}


	/**
	 * @param pathwaysConfigurableResponseMap the pathwaysConfigurableResponseMap to set
	 */
	public static void setPathwaysConfigurableResponseMap(
			Map<String, PathwaysDataResponseInterface> pathwaysConfigurableResponseMap) {
		ExceptionHandler.pathwaysConfigurableResponseMap = pathwaysConfigurableResponseMap;
	}


	/**
	 * Must match the applicationName values callers pass, or no response document is built.
	 */
	public static void setCdsAppName(String cdsAppName) {
		ExceptionHandler.cdsAppName = cdsAppName;
	}


	public static void setPathwaysAppName(String pathwaysAppName) {
		ExceptionHandler.pathwaysAppName = pathwaysAppName;
	}
	
    /** Get the specific pathwaysDataResponse to build depending on the passed in id
     * 
     * @param id the template id or filter id to look up
     * @return PathwaysDataResponseInterface
     */
	private static PathwaysDataResponseInterface getPathwaysConfigurableDataResponse(
			String id) {
		return pathwaysConfigurableResponseMap.get(id);

	}


	/**
	 * @param pathwaysDataResponse the pathwaysDataResponse to set
	 */
	public static void setPathwaysDataResponse(
			PathwaysDataResponseInterface pathwaysDataResponse) {
		ExceptionHandler.pathwaysDataResponse = pathwaysDataResponse;
	}

	/**
	 * @param pathwaysFilterTemplateMap the pathwaysFilterTemplateMap to set
	 */
	public static void setPathwaysFilterTemplateMap(
			Map<String, String> pathwaysFilterTemplateMap) {
		ExceptionHandler.pathwaysFilterTemplateMap = pathwaysFilterTemplateMap;
	}

}

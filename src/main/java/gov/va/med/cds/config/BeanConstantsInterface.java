/*
 * Holds shared string constants for configuration lookups; as interface fields, each is implicitly
 * public, static and final, so the modifiers written here are redundant.
 */
package gov.va.med.cds.config;

/**
 * Interface file to store the bean constants.
 */

public interface BeanConstantsInterface {

	public static final String CLINICAL_DATA_SERVICE_SYNCHRONOUS_BEAN_ID = "clinicalDataServiceSynchronous";
	public static final String CLINICAL_DATA_SERVICE_RPC_SYNCHRONOUS_BEAN_ID = "clinicalDataServiceRpcSynchronous";
	public static final String VHIM_REQUEST_AUDIT_LOGGER  = "vhimRequestAuditLogger";
	public static final String VHIM_REQUEST_PATHWAYS_AUDIT_LOGGER  = "vhimRequestPathwaysAuditLogger";
	/**
	 * These two values match the property names of ExceptionHandler's setCdsAppName and
	 * setPathwaysAppName setters.
	 */
	public static final String CDS_APP_NAME = "cdsAppName";
	public static final String PATHWAYS_APP_NAME = "pathwaysAppName";

	
	public static final String VHIM_ASYNC_RESPONSE_JMS_TEMPLATE = "responseTopicJmsTemplate";
}

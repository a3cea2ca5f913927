package gov.va.med.cds.util;

/**
 * Builds log messages that name the template, request and application they belong to.
 */
public class LogMessageUtil {

	/**
	 * @return e.g. "templateId=T1, requestId=R1, applicationName=CDS: message"; null parts print
	 *         as null
	 */
	public static String buildMessage(String templateId, String requestId, String applicationName, String message) {
		// Nothing is escaped, so a value containing ", " reads like an extra field.
		return "templateId=" + templateId + ", requestId=" + requestId + ", applicationName=" + applicationName + ": "
				+ message;
	}
}

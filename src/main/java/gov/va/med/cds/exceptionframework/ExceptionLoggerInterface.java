package gov.va.med.cds.exceptionframework;

/**
 * Logs every exception that ExceptionHandler handles, before the error response is built.
 */
public interface ExceptionLoggerInterface {

	/**
	 * The request context (template, request, application) goes into the log line next to the
	 * error code.
	 */
	public void log(ExceptionInfo exceptionInfo, String clientMessage, String templateId, String requestId,
			String applicationName);
}

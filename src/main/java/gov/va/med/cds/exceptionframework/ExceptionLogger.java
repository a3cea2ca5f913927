/*
 * Builds one log line through LogMessageUtil from the template id, request id, application name
 * and "errorCode: clientMessage", then writes it with the exception attached at the level the
 * severity picks.
 */
package gov.va.med.cds.exceptionframework;

import gov.va.med.cds.util.LogMessageUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The guaranteed logger: writes each handled exception through commons-logging, at the level of
 * its logging severity.
 */
public class ExceptionLogger implements ExceptionLoggerInterface {

	private static final Log LOGGER = LogFactory.getLog(ExceptionLogger.class);

	public void log(ExceptionInfo exceptionInfo, String clientMessage, String templateId, String requestId,
			String applicationName) {
		// The clientMessage argument is logged, not the one held in exceptionInfo.
		String message = LogMessageUtil.buildMessage(templateId, requestId, applicationName,
				exceptionInfo.getErrorCode() + ": " + clientMessage);
		// WARNING logs at warn and FATAL at fatal; ERROR falls to the default and logs at error.
		switch (exceptionInfo.getLoggingSeverity()) {
		case WARNING:
			LOGGER.warn(message, exceptionInfo.getException());
			break;
		case FATAL:
			LOGGER.fatal(message, exceptionInfo.getException());
			break;
		default:
			LOGGER.error(message, exceptionInfo.getException());
		}
	}
}

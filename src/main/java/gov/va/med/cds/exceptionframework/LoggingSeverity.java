package gov.va.med.cds.exceptionframework;

/**
 * How severe an error is: it chooses the log level and the part of the error section that
 * reports it.
 */
public enum LoggingSeverity {
	/**
	 * The logger treats anything other than WARNING and FATAL as error level.
	 */
	WARNING, ERROR, FATAL
}

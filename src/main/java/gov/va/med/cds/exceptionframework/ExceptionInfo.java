/*
 * A plain bean of five independent fields, each with a getter and setter and no checks or
 * defaults, so any field stays null until its setter runs.
 */
package gov.va.med.cds.exceptionframework;

import gov.va.med.cds.exception.ErrorCodeEnum;

/**
 * What ExceptionHandler knows of one handled exception: passed to the guaranteed logger and to the
 * error section helpers.
 */
public class ExceptionInfo {

	private String clientMessage;

	/**
	 * ExceptionLogger puts this code in front of the logged message, so a null shows there as the
	 * text "null".
	 */
	private ErrorCodeEnum errorCode;

	private Throwable exception;

	private String exceptionMessage;

	/**
	 * ExceptionLogger switches on this value, so it must be set before logging; a null makes that
	 * switch throw NullPointerException.
	 */
	private LoggingSeverity loggingSeverity;

	public String getClientMessage() {
		return clientMessage;
	}

	public void setClientMessage(String clientMessage) {
		this.clientMessage = clientMessage;
	}

	public ErrorCodeEnum getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCodeEnum errorCode) {
		this.errorCode = errorCode;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	public LoggingSeverity getLoggingSeverity() {
		return loggingSeverity;
	}

	public void setLoggingSeverity(LoggingSeverity loggingSeverity) {
		this.loggingSeverity = loggingSeverity;
	}
}

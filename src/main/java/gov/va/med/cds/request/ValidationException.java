/*
 * Signals that request validation failed, carrying an ErrorCodeEnum and, optionally, message
 * strings or a cause; every constructor passes its arguments unchanged to
 * RequestProcessingException.
 */
package gov.va.med.cds.request;

import gov.va.med.cds.exception.ErrorCodeEnum;

/**
 * Thrown if request validation fails.
 */
public class ValidationException extends RequestProcessingException {
	private static final long serialVersionUID = 8461337765463273051L;

	public ValidationException(ErrorCodeEnum errorCodeName) {
		super(errorCodeName);
	}
	public ValidationException(ErrorCodeEnum errorCodeName, String ... messages) {
		super(errorCodeName, messages);
	}

	public ValidationException(ErrorCodeEnum errorCode,
			Throwable cause, String ... customMsg) {
		super(errorCode, cause, customMsg);
	}

}

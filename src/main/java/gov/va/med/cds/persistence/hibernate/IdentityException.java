/*
 * A PersistenceException subtype whose three constructors pass an error code, optional message
 * values and, in one form, a cause straight to PersistenceException.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.persistence.PersistenceException;

public class IdentityException extends PersistenceException {
	private static final long serialVersionUID = 6846286678032262411L;

	public IdentityException(final ErrorCodeEnum errorCodeName) {
		super(errorCodeName);
	}
	
	public IdentityException(final ErrorCodeEnum errorCodeName, String... messages) {
		super(errorCodeName, messages);
	}

	public IdentityException(ErrorCodeEnum errorCode, Throwable cause, String... customMsg) {
		super(errorCode, cause, customMsg);
	}
}

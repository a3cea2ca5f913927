/*
 * Signals template cache load and save failures with an error code and optional message strings,
 * all passed unchanged to the base exception.
 */
package gov.va.med.cds.template;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

public class TemplateCacheException extends AbstractCdsBaseException {

	private static final long serialVersionUID = 4395684980079836441L;

	/**
	 * Constructor
	 * @param errorCode
	 * @param customMsg 
	 */
	public TemplateCacheException(ErrorCodeEnum errorCode, String ... customMsg) {
		super(errorCode, customMsg);
	}

	/**
	 * Constructor
	 * @param errorCode
	 * @param cause
	 * @param customMsg 
	 */
	public TemplateCacheException(ErrorCodeEnum errorCode, Throwable cause, String ... customMsg) {
		// Used to wrap Hibernate, IO and validation failures, with details such as the template ID
		// and the cause's message as customMsg values.
		super(errorCode, cause, customMsg);
	}

}

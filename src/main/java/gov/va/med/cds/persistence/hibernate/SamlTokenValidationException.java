/*
 * An exception type that passes an ErrorCodeEnum, plus optional message strings or an underlying
 * cause, straight to the matching AbstractCdsBaseException constructor.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

public class SamlTokenValidationException extends AbstractCdsBaseException
{
	private static final long serialVersionUID = 6547670833069095640L;
	
	public SamlTokenValidationException(ErrorCodeEnum errorCodeName)
	{
		super(errorCodeName);
	}
	
	/**
	 * A call with only an error code picks the one-argument constructor above, since Java prefers
	 * fixed-arity overloads over varargs ones.
	 */
	public SamlTokenValidationException(ErrorCodeEnum errorCodeName, String...messages)
	{
		super(errorCodeName,messages);
	}
	
	public SamlTokenValidationException(ErrorCodeEnum errorCode, Throwable cause, String... customMsg)
	{
		super(errorCode, cause, customMsg);
	}
}

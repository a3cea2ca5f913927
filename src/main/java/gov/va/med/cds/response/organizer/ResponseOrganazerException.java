/*
 * Signals failures while ordering a response, passing an ErrorCodeEnum, an optional cause and
 * message values to AbstractCdsBaseException.
 */
package gov.va.med.cds.response.organizer;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

public class ResponseOrganazerException extends AbstractCdsBaseException
{
	private static final long serialVersionUID = -707479622186418281L;

	public ResponseOrganazerException(ErrorCodeEnum errorCode, Throwable cause, String ... customMsgValues)
	{
		super(errorCode, cause, customMsgValues);
	}

	/**
	 * For failures that have no underlying exception, so the cause passed on is null.
	 */
	public ResponseOrganazerException(ErrorCodeEnum errorCode, String ... customMsgValues)
	{
		super(errorCode, null, customMsgValues);
	}	
	
}

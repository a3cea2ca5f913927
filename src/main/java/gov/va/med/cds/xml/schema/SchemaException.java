/*
 * Marks failures to load or compile template schemas, each tied to an ErrorCodeEnum; all four
 * constructors just pass their arguments up to RequestProcessingException.
 */
package gov.va.med.cds.xml.schema;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.request.RequestProcessingException;

public class SchemaException 
extends RequestProcessingException 
{
	private static final long serialVersionUID = 5760326212545664935L;

	public SchemaException(ErrorCodeEnum errorCode, Throwable cause, String... customMsg) 
	{
		super(errorCode, cause, customMsg);
	}

	/**
	 * SchemaHelper uses this form, passing the schema name, plus the cause's message when loading
	 * fails.
	 */
	public SchemaException(ErrorCodeEnum errorCodeName, String... customMsg) 
	{
		super(errorCodeName, customMsg);
	}

	public SchemaException(ErrorCodeEnum errorCode, Throwable cause)
	{
		super(errorCode, cause);
	}

	public SchemaException(ErrorCodeEnum errorCodeName) 
	{
		super(errorCodeName);
	}

}

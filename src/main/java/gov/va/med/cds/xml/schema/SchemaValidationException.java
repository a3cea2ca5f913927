/*
 * SchemaHelper's local error handler builds this for schema compile errors and fatal errors,
 * keeping the SAX parse exception as the cause.
 */
package gov.va.med.cds.xml.schema;

import gov.va.med.cds.exception.ErrorCodeEnum;

public class SchemaValidationException 
extends SchemaException 
{

	private static final long serialVersionUID = 4051200223811440633L;

	public SchemaValidationException(ErrorCodeEnum errorCode, Throwable cause,
			String... customMsg) 
	{
		super(errorCode, cause, customMsg);
	}

	public SchemaValidationException(ErrorCodeEnum errorCode, Throwable cause) 
	{
		super(errorCode, cause);
	}
}

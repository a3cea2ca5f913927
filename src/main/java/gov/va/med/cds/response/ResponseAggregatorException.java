/*
 * Reports aggregation failures as an error code, optionally wrapping the underlying cause.
 */
package gov.va.med.cds.response;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

/**
 * Exception thrown by the response aggregators.
 */
public class ResponseAggregatorException extends AbstractCdsBaseException {

	private static final long serialVersionUID = 1234321L;
	
	public ResponseAggregatorException(ErrorCodeEnum errorCodeName){
		super(errorCodeName);
	}
	
	/**
	 * The aggregators wrap any Throwable here with XML_AGGREGATION_FAILED.
	 */
	public ResponseAggregatorException(ErrorCodeEnum errorCode, Throwable cause){
		super(errorCode, cause);
	}

}

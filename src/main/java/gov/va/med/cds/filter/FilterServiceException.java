package gov.va.med.cds.filter;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

/**
 * Thrown when the filter service cannot deliver a filter or its schema.
 */
public class FilterServiceException extends AbstractCdsBaseException {

	private static final long serialVersionUID = -3720544107963529181L;

	/**
	 * The only constructor, so each such exception is given a cause along with its error code.
	 */
	public FilterServiceException(ErrorCodeEnum errorCode, Throwable cause, String... customMsg) {
		super(errorCode, cause, customMsg);
	}
}

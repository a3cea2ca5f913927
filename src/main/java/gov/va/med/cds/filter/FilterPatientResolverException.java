package gov.va.med.cds.filter;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

/**
 * Thrown when the patients of a filter cannot be resolved into identifiers to read with.
 */
public class FilterPatientResolverException extends AbstractCdsBaseException {

	private static final long serialVersionUID = 5218094390247755301L;

	/**
	 * Carries only the error code, with no custom message values.
	 */
	public FilterPatientResolverException(ErrorCodeEnum errorCode) {
		super(errorCode);
	}

	public FilterPatientResolverException(ErrorCodeEnum errorCode, String... customMsg) {
		super(errorCode, customMsg);
	}

	/**
	 * Keeps the failure that stopped the resolving as the cause, next to the error code.
	 */
	public FilterPatientResolverException(ErrorCodeEnum errorCode, Throwable cause, String... customMsg) {
		super(errorCode, cause, customMsg);
	}
}

package gov.va.med.cds.exception;

/**
 * Thrown when a filter schema cannot be loaded, saved or deleted in the filter cache or its
 * persistence.
 */
public class FilterCacheException extends AbstractCdsBaseException {

	private static final long serialVersionUID = 2908435260193867702L;

	/**
	 * Callers pass the custom message values in the order the error code's message places them,
	 * such as the filter id and then the parser message.
	 */
	public FilterCacheException(ErrorCodeEnum errorCode, String... customMsg) {
		super(errorCode, customMsg);
	}

	public FilterCacheException(ErrorCodeEnum errorCode, Throwable cause, String... customMsg) {
		super(errorCode, cause, customMsg);
	}
}

package gov.va.med.cds.exception;

/**
 * Exceptions representing conditions that we are attempting to recover from, though they may 
 * result in a partial or total failure, should be passed by the subsystems to the CDS system for
 * processing.   These exceptions will, in turn, be handled and presented to the client in a 
 * well-formed and precise structure.
 * 
 * @see AbstractCdsBaseException for more details.
 */
public class SystemException extends AbstractCdsBaseException {


	/**
	 * Fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -2421073329915737478L;

	/**
	 * The custom message values fill placeholders in the error code's client message when
	 * ExceptionHandler formats it.
	 */
	public SystemException(ErrorCodeEnum errorCodeName,
			String... customMsg) {
		super(errorCodeName, customMsg);
	}

	public SystemException(ErrorCodeEnum errorCode, Throwable cause) {
		super(errorCode,cause);
	}

	/**
	 * The cause's message is appended to the client message by ExceptionHandler, so keep it short
	 * and readable.
	 */
	public SystemException(ErrorCodeEnum errorCode, Throwable cause,
			String... customMsg) {
		super(errorCode, cause, customMsg);
	}
	
	public SystemException(ErrorCodeEnum errorCodeName) {
		super(errorCodeName);
	}




}

package gov.va.med.cds.exception;

/**
 * Fatal exception that should be thrown as a result of an error 
 * during application startup or initialization.
 */
public class InitializationException extends SystemException {

	/**
	 * Fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -1452036925104256325L;

	/**
	 * Custom message values are passed through to SystemException unchanged for formatting against
	 * the error code's client message.
	 */
	public InitializationException(ErrorCodeEnum errorCodeName,
			String... customMsg) {
		super(errorCodeName, customMsg);
	}

	public InitializationException(ErrorCodeEnum errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public InitializationException(ErrorCodeEnum errorCode, Throwable cause,
			String... customMsg) {
		super(errorCode, cause, customMsg);
	}

	/**
	 * Use when the error code's message needs no substitution values.
	 */
	public InitializationException(ErrorCodeEnum errorCodeName) {
		super(errorCodeName);
	}


}

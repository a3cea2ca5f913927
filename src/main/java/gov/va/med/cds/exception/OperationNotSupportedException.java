package gov.va.med.cds.exception;

/**
 * Thrown when a java implementation specifies an operation that is not currently
 * supported.
 */
public class OperationNotSupportedException extends SystemException {


	/**
	 * Fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 2421073329915737406L;
	
	/**
	 * Only an error code is accepted; no cause or custom message values can be attached.
	 */
	public OperationNotSupportedException(ErrorCodeEnum errorCodeName) {
		super(errorCodeName);
	}


}

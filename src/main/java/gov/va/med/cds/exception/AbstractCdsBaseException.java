package gov.va.med.cds.exception;

import java.util.Arrays;

/**
 * Base of every CDS exception. It carries the error code whose client message ExceptionHandler
 * formats with the custom message values, and an optional cause. It is unchecked, as its
 * subclasses are thrown from methods that declare nothing.
 */
public abstract class AbstractCdsBaseException extends RuntimeException {

	/**
	 * Keep unchanged so serialized exceptions stay readable across builds.
	 */
	private static final long serialVersionUID = -6203845296123706178L;

	private final ErrorCodeEnum errorCode;

	private final String[] customMsgValues;

	protected AbstractCdsBaseException(ErrorCodeEnum errorCode) {
		// The cast picks the Throwable constructor; a bare null would be ambiguous with the String
		// varargs one.
		this(errorCode, (Throwable) null);
	}

	protected AbstractCdsBaseException(ErrorCodeEnum errorCode, String... customMsgValues) {
		this(errorCode, null, customMsgValues);
	}

	protected AbstractCdsBaseException(ErrorCodeEnum errorCode, Throwable cause) {
		// An empty array rather than null, so the values answered hold no entries.
		this(errorCode, cause, new String[0]);
	}

	protected AbstractCdsBaseException(ErrorCodeEnum errorCode, Throwable cause, String... customMsgValues) {
		super(cause);
		this.errorCode = errorCode;
		// The array is kept as passed, not copied.
		this.customMsgValues = customMsgValues;
	}

	public ErrorCodeEnum getErrorCode() {
		return errorCode;
	}

	public String[] getCustomMsgValues() {
		return customMsgValues;
	}

	/**
	 * The error code's name, followed by the custom message values, such as
	 * "INVALID_FILTER_SCHEMA [FilterA, line 3]".
	 */
	@Override
	public String getMessage() {
		return (customMsgValues == null || customMsgValues.length == 0) ? String.valueOf(errorCode)
				: errorCode + " " + Arrays.toString(customMsgValues);
	}
}

package gov.va.med.cds.request;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

/**
 * Exception indicating failure to perform some aspect of request processing. May wrap another, more specific
 * exception.
 */
public class RequestProcessingException extends AbstractCdsBaseException {

    /**
     * Kept fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 7919177265366974624L;

    public RequestProcessingException(final ErrorCodeEnum aCode) {
        super(aCode);
    }

    /**
     * Custom messages are passed to the base exception along with the error code.
     */
    public RequestProcessingException(final ErrorCodeEnum aCode, final String... aCustomMsgs) {
        super(aCode, aCustomMsgs);
    }

    /**
     * Wraps a more specific cause together with the error code and custom messages.
     */
    public RequestProcessingException(final ErrorCodeEnum anErrorCode, final Throwable aNestedException,
            final String... aCustomMsgs) {

        super(anErrorCode, aNestedException, aCustomMsgs);
    }

}

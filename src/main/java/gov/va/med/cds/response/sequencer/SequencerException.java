/*
 * Exception type for the response sequencer package; each constructor hands an error code straight
 * to the CDS base exception, along with any message values that fill in the code's text and an
 * optional cause.
 */
package gov.va.med.cds.response.sequencer;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

public class SequencerException extends AbstractCdsBaseException {

	private static final long serialVersionUID = 5045276574058727802L;

    public SequencerException(ErrorCodeEnum errorCode) {
        super(errorCode);
    }

    public SequencerException(ErrorCodeEnum errorCode, String... customErrorMsgValues) {
        super(errorCode, customErrorMsgValues);
    }
    
    public SequencerException(ErrorCodeEnum errorCode, Throwable cause, String... customErrorMsgValues) {
        super(errorCode, cause, customErrorMsgValues);
    }

}

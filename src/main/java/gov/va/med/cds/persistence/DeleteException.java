/*
 * Persistence exception for delete failures that carries an error code with optional messages and
 * a cause, all passed unchanged to PersistenceException.
 */
package gov.va.med.cds.persistence;

import gov.va.med.cds.exception.ErrorCodeEnum;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DeleteException extends PersistenceException {
    
    private static final long serialVersionUID = 4783429399489832692L;

    public DeleteException(ErrorCodeEnum errorCodeName) {
        super(errorCodeName);	
    }	
    
    public DeleteException(ErrorCodeEnum errorCodeName, String... messages){
        super(errorCodeName, messages);
    }
    
    public DeleteException(ErrorCodeEnum errorCode, Throwable cause, String... customMsg) {
        super(errorCode, cause, customMsg);
    }
        
    /**
     * The message comes from the deepest cause that ExceptionUtils finds, or from the cause itself
     * when none is found. For example, a wrapper around an SQLException reports the SQLException's
     * text.
     */
    public DeleteException(ErrorCodeEnum errorCode, Throwable cause) {
        super(errorCode, cause, ExceptionUtils.getRootCause(cause)==null ? cause.getMessage() : ExceptionUtils.getRootCause(cause).getMessage());
    }
}

/*
 * Adds nothing to AbstractCdsBaseException: each constructor hands its error code, cause and
 * custom message arguments straight to the matching superclass constructor.
 */
package gov.va.med.cds.persistence.hibernate.common;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

public class MethodNotImplementedException extends AbstractCdsBaseException {

  private static final long serialVersionUID = -1452036925104256325L;

  public MethodNotImplementedException(ErrorCodeEnum errorCodeName, String... customMsg) {
    super(errorCodeName, customMsg);
  }

  public MethodNotImplementedException(ErrorCodeEnum errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  public MethodNotImplementedException(ErrorCodeEnum errorCode, Throwable cause, String... customMsg) {
    super(errorCode, cause, customMsg);
  }

  public MethodNotImplementedException(ErrorCodeEnum errorCodeName) {
    super(errorCodeName);
  }

}

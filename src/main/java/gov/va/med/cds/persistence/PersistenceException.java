/*
 * Common parent of the read and delete persistence exceptions. It forwards an error code, optional
 * messages and an optional cause to the base exception unchanged.
 */
package gov.va.med.cds.persistence;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

public class PersistenceException extends AbstractCdsBaseException {
  /**
   * This has the same value as the subclasses' serialVersionUID.
   */
  private static final long serialVersionUID = 4783429399489832692L;

  public PersistenceException(ErrorCodeEnum errorCodeName) {
    super(errorCodeName);
  }

  public PersistenceException(ErrorCodeEnum errorCodeName, String... messages) {
    super(errorCodeName, messages);
  }

  public PersistenceException(ErrorCodeEnum errorCode, Throwable cause, String... customMsg) {
    super(errorCode, cause, customMsg);
  }

}

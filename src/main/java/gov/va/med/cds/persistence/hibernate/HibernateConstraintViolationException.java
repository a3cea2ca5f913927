/*
 * Wraps persistence failures from database constraint violations as PersistenceException with an
 * error code. The constructor that takes the Hibernate violation picks the code from whether a
 * constraint name is known, and uses the message of the violation's own cause as its custom text.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.persistence.PersistenceException;

import org.hibernate.exception.ConstraintViolationException;

public class HibernateConstraintViolationException extends PersistenceException {

  private static final long serialVersionUID = 4371553944863577184L;

  public HibernateConstraintViolationException(ErrorCodeEnum errorCodeName) {
    super(errorCodeName);
  }

  public HibernateConstraintViolationException(ErrorCodeEnum errorCodeName, String... messages) {
    super(errorCodeName, messages);
  }

  public HibernateConstraintViolationException(ErrorCodeEnum errorCode, Throwable cause, String...customMsg) {
    super(errorCode, cause, customMsg);
  }

  public HibernateConstraintViolationException(ConstraintViolationException cause) {
    // The violation must have a non-null cause, because that cause's message is read here.
    super(errorCodeForViolation(cause), cause, cause.getCause().getMessage());
  }

  /**
   * A named constraint gives HDRII_CONSTRAINT_VIOLATED; a null name gives ROOT_CAUSE_MSG.
   */
  private static ErrorCodeEnum errorCodeForViolation(ConstraintViolationException exception) {
    String violation = exception.getConstraintName();
    if (violation != null)
      return ErrorCodeEnum.HDRII_CONSTRAINT_VIOLATED;
    return ErrorCodeEnum.ROOT_CAUSE_MSG;
  }
}

/*
 * An error code plus message values, passed unchanged to the base class; the DOM model assembler
 * throws it when a result has no parent to go under.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

public class ModelAssemblerException extends AbstractCdsBaseException {
	private static final long serialVersionUID = 6466919723953238671L;
	public ModelAssemblerException(ErrorCodeEnum errorCode, String... customMsgValues) {
		super(errorCode, customMsgValues);
	}

}

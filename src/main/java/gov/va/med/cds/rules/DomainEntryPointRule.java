package gov.va.med.cds.rules;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;

/**
 * Returns true if the passed-in DomainEntryPoint matches the enumerated
 * value in this rule's entryPoint field.
 *
 */
public class DomainEntryPointRule implements BooleanRuleInterface {
	
	/**
	 * Stays null until setEntryPoint is called, and until then evaluate returns false for every
	 * input.
	 */
	protected DomainEntryPoint entryPoint;

	/** 
	 * Evaluates the passed-in enumerated entry point value.
	 * Returns true if it matches this rule's enumerated entry point value.
	 * @param aObject A DomainEntryPoint value.
	 * @return true if the object's entry point value == this rule's entryPoint
	 */
	@Override
	public boolean evaluate(Object aObject) {
		boolean matches = false;
		// Null or any other type fails the rule instead of throwing.
		if ((aObject != null)
			&& (aObject instanceof DomainEntryPoint)) {
			DomainEntryPoint entryPoint = (DomainEntryPoint)aObject;
			matches = (entryPoint != null) && (entryPoint.equals(this.entryPoint));
		}
		return matches;
	}
	
	public void setEntryPoint(String entryPoint) {
		// valueOf needs the exact constant name; an unknown name throws IllegalArgumentException.
		this.entryPoint = DomainEntryPoint.valueOf(entryPoint);
	}

}

package gov.va.med.cds.rules;

/**
 * Contract for a yes/no test on any object; each implementor decides what passing means.
 */
public interface BooleanRuleInterface {
	
	/** 
	 * Returns true if the passed-in object passes this rule based on an as-yet undetermined
	 * algorithm.  This method may be interpreted differently by each implementor; feel free 
	 * to apply any evaluation that meets your needs/requirements.
	 * @param object Any object implementing interface {@link Object}.
	 * @return True if the object passes the rule, otherwise false.
	 */
	public boolean evaluate(Object object);

}

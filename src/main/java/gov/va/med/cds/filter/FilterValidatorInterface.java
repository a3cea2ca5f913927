package gov.va.med.cds.filter;

/**
 * Defines methods supporting validation of filter definitions.
 * 
 */
public interface FilterValidatorInterface
{
	/**
	 * Validate the filter definition against the filter schema.
	 * 
	 * @param aFilterXml filter content to be validated
	 * @param aSchema filter schema
	 */
	public void validateFilterXml(String aFilterXml, String aSchema);
}

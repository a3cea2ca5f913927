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
	 * @param aFilterId id of the filter whose schema is used
	 * @param aFilterXml filter content to be validated
	 */
	public void validateFilterXml(String aFilterId, String aFilterXml);
}

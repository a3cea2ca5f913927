package gov.va.med.cds.util;

/**
 * Defines a contract for a class to return a search path.
 * 
 *
 */
public interface SearchPathGeneratorInterface 
{
	/**
	 * Returns the search path.
	 */
	public String getSearchPath();
}

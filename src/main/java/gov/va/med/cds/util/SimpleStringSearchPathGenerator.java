package gov.va.med.cds.util;

/**
 * This class provides the most raw infrastructure to provide an implementation of the 
 * SearchPathGeneratorInterface.  A setter is provided to provide the search path.
 * 
 */
public class SimpleStringSearchPathGenerator 
implements SearchPathGeneratorInterface
{
	/**
	 * Stays null until setSearchPath is called.
	 */
	private String searchPath = null;

	public void setSearchPath(String searchPath) 
	{
		this.searchPath = searchPath;
	}

	/**
	 * Returns whatever was last set, which may be null.
	 */
	public String getSearchPath() 
	{
		return searchPath;
	}
}

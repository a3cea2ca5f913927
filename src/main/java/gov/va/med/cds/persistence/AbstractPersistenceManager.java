/*
 * Base for persistence managers that stores the identifier returned by getManagerIdentifier; it
 * stays null until the setter runs.
 */
package gov.va.med.cds.persistence;

public abstract class AbstractPersistenceManager implements PersistenceManagerInterface {
	
	protected String managerIdentifier;
	
	@Override
	public String getManagerIdentifier() {
		
		return managerIdentifier;
	}
	
	public void setManagerIdentifier(String managerIdentifier) {
		this.managerIdentifier = managerIdentifier;
	}
}

/*
 * Common contract for read and write persistence managers, each of which exposes an identifier
 * string.
 */
package gov.va.med.cds.persistence;

public interface PersistenceManagerInterface {
	
	String getManagerIdentifier();
}

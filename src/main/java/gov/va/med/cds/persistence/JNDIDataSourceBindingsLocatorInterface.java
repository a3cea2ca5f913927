/*
 * Contract for getting the JNDI naming bindings of data sources as a collection.
 */
package gov.va.med.cds.persistence;

import java.util.Collection;

import javax.naming.Binding;

public interface JNDIDataSourceBindingsLocatorInterface {
	
	public Collection<Binding> getDataSourceBindings();
}

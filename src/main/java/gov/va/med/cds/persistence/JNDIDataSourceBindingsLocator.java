package gov.va.med.cds.persistence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Lists the data sources bound under one JNDI context name. The name of each binding is kept as
 * it is listed, so it names the site the data source serves.
 */
public class JNDIDataSourceBindingsLocator implements JNDIDataSourceBindingsLocatorInterface {

	private Properties jndiEnvironment;
	private String contextName;

	/**
	 * Bindings whose object is not a DataSource are left out. A naming failure is thrown as an
	 * IllegalStateException.
	 */
	@Override
	public Collection<Binding> getDataSourceBindings() {
		Collection<Binding> dataSourceBindings = new ArrayList<Binding>();
		try {
			// A null environment makes the context read its settings only from system properties
			// and application resources.
			Context context = new InitialContext(jndiEnvironment);
			try {
				NamingEnumeration<Binding> bindings = context.listBindings(contextName);
				while (bindings.hasMore()) {
					Binding binding = bindings.next();
					// A binding with no object fails this test and is left out.
					if (binding.getObject() instanceof DataSource) {
						dataSourceBindings.add(binding);
					}
				}
			} finally {
				// Closed even when listing fails, before the failure is rethrown as an
				// IllegalStateException.
				context.close();
			}
		} catch (NamingException e) {
			throw new IllegalStateException("Cannot list the data sources under " + contextName, e);
		}
		// Empty, never null, when the context holds no data sources.
		return dataSourceBindings;
	}

	/**
	 * @param jndiEnvironment the environment of the initial context, e.g. its factory
	 */
	public void setJndiEnvironment(Properties jndiEnvironment) {
		this.jndiEnvironment = jndiEnvironment;
	}

	/**
	 * @param contextName the name of the context whose bindings are the data sources
	 */
	public void setContextName(String contextName) {
		this.contextName = contextName;
	}
}

/*
 * Stand-in for the application server's JNDI initial context factory. Its context holds one
 * DataSource per configured VistA site (the site stand-in CacheDataSource), bound under the
 * configured context name with the site id as the binding name. Environment keys: vista.sites (site ids, comma separated),
 * vista.jndi.context (the context name), vista.jdbc.url (a MessageFormat pattern, {0} = site id),
 * vista.jdbc.user and vista.jdbc.password.
 */
package weblogic.jndi;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import com.intersys.jdbc.CacheDataSource;

public class WLInitialContextFactory implements InitialContextFactory {

	/**
	 * Standard JNDI environment keys, such as the provider URL and security credentials, are
	 * ignored here. The context is built only from the vista.* keys and connects to no naming
	 * server, unlike the server's own factory.
	 */
	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return new SitesContext(environment);
	}

	static class SitesContext implements Context {

		private final Hashtable<Object, Object> environment;
		private final String contextName;
		private final Map<String, Object> sites = new LinkedHashMap<String, Object>();

		SitesContext(Hashtable<?, ?> environment) {
			this.environment = new Hashtable<Object, Object>(environment);
			this.contextName = property("vista.jndi.context");
			for (String siteId : property("vista.sites").split(",")) {
				if (siteId.trim().length() > 0) {
					CacheDataSource dataSource = new CacheDataSource();
					dataSource.setUrl(MessageFormat.format(property("vista.jdbc.url"), siteId.trim()));
					dataSource.setUsername(property("vista.jdbc.user"));
					dataSource.setPassword(property("vista.jdbc.password"));
					dataSource.setSiteId(siteId.trim());
					sites.put(siteId.trim(), dataSource);
				}
			}
		}

		private String property(String key) {
			Object value = environment.get(key);
			return value == null ? "" : value.toString();
		}

		private Map<String, Object> siteContext(String name) throws NamingException {
			// Only the exact configured context name lists the sites. Any other name throws
			// NameNotFoundException, including the empty name, which in JNDI denotes the context
			// itself.
			if (!contextName.equals(name)) {
				throw new NameNotFoundException(name);
			}
			return sites;
		}

		@Override
		public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
			List<Binding> bindings = new ArrayList<Binding>();
			for (Map.Entry<String, Object> site : siteContext(name).entrySet()) {
				bindings.add(new Binding(site.getKey(), site.getValue()));
			}
			return new ListEnumeration<Binding>(bindings);
		}

		@Override
		public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
			return listBindings(name.toString());
		}

		@Override
		public Hashtable<?, ?> getEnvironment() {
			return environment;
		}

		@Override
		public void close() {
		}

		// Nothing in the service calls the members below; the site tree is read-only.

		@Override
		public Object lookup(Name name) throws NamingException {
			// In this stub, lookup throws for every name, so a site DataSource can be reached only
			// through listBindings. A real context would return the object bound under the name.
			throw new OperationNotSupportedException("lookup");
		}

		@Override
		public Object lookup(String name) throws NamingException {
			throw new OperationNotSupportedException("lookup");
		}

		@Override
		public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
			throw new OperationNotSupportedException("list");
		}

		@Override
		public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
			throw new OperationNotSupportedException("list");
		}

		@Override
		public Object addToEnvironment(String propName, Object propVal) throws NamingException {
			// The environment cannot be changed after creation here, whereas a real context
			// accepts addToEnvironment and removeFromEnvironment.
			throw new OperationNotSupportedException("addToEnvironment");
		}

		@Override
		public Object removeFromEnvironment(String propName) throws NamingException {
			throw new OperationNotSupportedException("removeFromEnvironment");
		}

		@Override
		public String getNameInNamespace() throws NamingException {
			throw new OperationNotSupportedException("getNameInNamespace");
		}

		@Override
		public Name composeName(Name name, Name prefix) throws NamingException {
			throw new OperationNotSupportedException("composeName");
		}

		@Override
		public String composeName(String name, String prefix) throws NamingException {
			throw new OperationNotSupportedException("composeName");
		}

		@Override
		public NameParser getNameParser(Name name) throws NamingException {
			throw new OperationNotSupportedException("getNameParser");
		}

		@Override
		public NameParser getNameParser(String name) throws NamingException {
			throw new OperationNotSupportedException("getNameParser");
		}

		@Override
		public void bind(Name name, Object obj) throws NamingException {
			throw new OperationNotSupportedException("bind");
		}

		@Override
		public void bind(String name, Object obj) throws NamingException {
			throw new OperationNotSupportedException("bind");
		}

		@Override
		public void rebind(Name name, Object obj) throws NamingException {
			throw new OperationNotSupportedException("rebind");
		}

		@Override
		public void rebind(String name, Object obj) throws NamingException {
			throw new OperationNotSupportedException("rebind");
		}

		@Override
		public void unbind(Name name) throws NamingException {
			throw new OperationNotSupportedException("unbind");
		}

		@Override
		public void unbind(String name) throws NamingException {
			throw new OperationNotSupportedException("unbind");
		}

		@Override
		public void rename(Name oldName, Name newName) throws NamingException {
			throw new OperationNotSupportedException("rename");
		}

		@Override
		public void rename(String oldName, String newName) throws NamingException {
			throw new OperationNotSupportedException("rename");
		}

		@Override
		public void destroySubcontext(Name name) throws NamingException {
			throw new OperationNotSupportedException("destroySubcontext");
		}

		@Override
		public void destroySubcontext(String name) throws NamingException {
			throw new OperationNotSupportedException("destroySubcontext");
		}

		@Override
		public Context createSubcontext(Name name) throws NamingException {
			throw new OperationNotSupportedException("createSubcontext");
		}

		@Override
		public Context createSubcontext(String name) throws NamingException {
			throw new OperationNotSupportedException("createSubcontext");
		}

		@Override
		public Object lookupLink(Name name) throws NamingException {
			throw new OperationNotSupportedException("lookupLink");
		}

		@Override
		public Object lookupLink(String name) throws NamingException {
			throw new OperationNotSupportedException("lookupLink");
		}
	}

	static class ListEnumeration<T> implements NamingEnumeration<T> {

		private final Iterator<T> iterator;

		ListEnumeration(List<T> items) {
			this.iterator = items.iterator();
		}

		@Override
		public boolean hasMore() {
			return iterator.hasNext();
		}

		@Override
		public T next() {
			return iterator.next();
		}

		@Override
		public boolean hasMoreElements() {
			return iterator.hasNext();
		}

		@Override
		public T nextElement() {
			return iterator.next();
		}

		@Override
		public void close() {
		}
	}
}

package gov.va.med.cds.persistence.hibernate;

import java.util.Properties;

import org.hibernate.EmptyInterceptor;

/**
 * Names the entity of an object whose class is mapped under an entity name of its own, such as a
 * domain entry point's name, so that saving, updating and deleting the object find its mapping.
 * Objects of other classes keep the entity name Hibernate gives them.
 */
public class EntityNameInterceptor extends EmptyInterceptor {

	private static final long serialVersionUID = 1L;

	/**
	 * Class name to entity name.
	 */
	private Properties entityNames = new Properties();

	@Override
	public String getEntityName(Object object) {
		// Matches the exact runtime class, so an unlisted subclass or proxy gets null, which
		// leaves the naming to Hibernate.
		return entityNames.getProperty(object.getClass().getName());
	}

	public void setEntityNames(Properties entityNames) {
		this.entityNames = entityNames;
	}
}

package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.persistence.AbstractPersistenceManager;

import org.hibernate.SessionFactory;

/**
 * This class serves as a base class that leverages a single Hibernate session factory
 * for all queries. It also implements common items required by persistence
 * managers that use Hibernate to query the DSS
 */
public class AbstractSingleSessionFactoryHibernatePersistenceManager extends AbstractPersistenceManager {
	/**
	 * One factory shared by every query this manager issues.
	 */
	protected SessionFactory sessionFactory;	

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}	
}

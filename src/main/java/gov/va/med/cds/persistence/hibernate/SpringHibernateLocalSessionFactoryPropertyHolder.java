package gov.va.med.cds.persistence.hibernate;

import java.util.Properties;

/**
 * The settings of one site session factory, kept in Spring so that a factory can be built for
 * each site data source found at start.
 */
public class SpringHibernateLocalSessionFactoryPropertyHolder {

	private String[] mappingResources;
	private Properties hibernateProperties;

	public String[] getMappingResources() {
		// Returns the stored array itself; changing it changes the mappings of every factory built
		// afterwards.
		return mappingResources;
	}

	public void setMappingResources(String[] mappingResources) {
		this.mappingResources = mappingResources;
	}

	public Properties getHibernateProperties() {
		return hibernateProperties;
	}

	public void setHibernateProperties(Properties hibernateProperties) {
		this.hibernateProperties = hibernateProperties;
	}
}

package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.persistence.AbstractPersistenceManager;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.hibernate.SessionFactory;

/**
 * Base of the persistence managers that use Hibernate. It holds one session factory per template
 * id, with the one under DEFAULT_SESSION_FACTORY_KEY serving every other template, and the
 * marshaller that turns record elements into the mapped entities.
 */
public abstract class AbstractHibernatePersistenceManager extends AbstractPersistenceManager {

	/**
	 * Static, so every subclass logs under this class's name.
	 */
	protected static final Log LOGGER = LogFactory.getLog(AbstractHibernatePersistenceManager.class);

	/**
	 * Key of the session factory used for templates that have none of their own.
	 */
	public static final String DEFAULT_SESSION_FACTORY_KEY = "default";

	private Map<String, SessionFactory> sessionFactoryMap;

	protected JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller;

	/**
	 * @return the template's own session factory, else the default one, else null
	 */
	public SessionFactory getSessionFactory(String templateId) {
		// The map must be set before the first lookup.
		SessionFactory sessionFactory = sessionFactoryMap.get(templateId);
		if (sessionFactory == null) {
			// If the map has neither the template's key nor the default key, the result is null,
			// and the caller must handle that.
			sessionFactory = sessionFactoryMap.get(DEFAULT_SESSION_FACTORY_KEY);
		}
		return sessionFactory;
	}

	public void setSessionFactoryMap(Map<String, SessionFactory> sessionFactoryMap) {
		this.sessionFactoryMap = sessionFactoryMap;
	}

	public void setMarshallerUnmarshaller(JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller) {
		this.marshallerUnmarshaller = marshallerUnmarshaller;
	}

	/**
	 * @return the record element as the entity of its domain entry point
	 */
	public Object unmarshalElementToObject(Element element, DomainEntryPoint domainEntryPoint) {
		// The marshaller must be set first.
		return marshallerUnmarshaller.unmarshalFromXmlElement(element, domainEntryPoint);
	}
}

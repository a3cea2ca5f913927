/*
 * Builds one site-specific Hibernate read persistence manager for each data source binding that
 * the JNDI locator returns. Each manager is named from its binding and gets the factory's
 * configured rules, query strategies, work manager, timeouts, marshaller and other settings. Each
 * manager also gets its own map of session factories, built against that binding's data source.
 * The setters, most of them marked required for Spring, must all run before create() is called,
 * because create() and its helpers read the fields directly.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.clinicaldata.vhim400.ClinicalDataResponse400;
import gov.va.med.cds.persistence.JNDIDataSourceBindingsLocatorInterface;
import gov.va.med.cds.persistence.PersistenceManagerInterface;
import gov.va.med.cds.persistence.QueryStrategyInterface;
import gov.va.med.cds.persistence.hibernate.common.VistaPreQueryExecutionInterface;
import gov.va.med.cds.rules.BooleanRuleInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;
import gov.va.med.cds.transaction.WorkManagerInterface;
import gov.va.med.cds.util.LogMessageUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.orm.hibernate4.LocalSessionFactoryBean;

/**
 * Factory used to create site specific persistence managers utilizing local site custom data
 * source and session factory details.
 * 
 */
public class SiteSpecificHibernateReadPersistenceManagerFactory { 
	
	private Log logger = LogFactory.getLog(SiteSpecificHibernateReadPersistenceManagerFactory.class);
	
	/**
	 * Each entry yields one session factory per data source, and its key becomes the key in each
	 * manager's session factory map.
	 */
	private Map<String,SpringHibernateLocalSessionFactoryPropertyHolder> propertyHolderMap;
	private JNDIDataSourceBindingsLocatorInterface dataSourceBindingsLocator;
	private List<BooleanRuleInterface> rules;
	protected Map<String,QueryStrategyInterface> templateQueryStrategyMap;
	private long readTimeout = Long.MAX_VALUE;
	protected Class<?> pointInTimeUserType;
	private WorkManagerInterface workManager;
	private WorkManagerInterface queryThreadWorkManager;
	/**
	 * MessageFormat pattern whose {0} is replaced by the binding name; for example, "reader-{0}"
	 * with binding "site1" gives "reader-site1".
	 */
	private String managerIdentifierFormat;
	private Map<String,String> templateTimeoutMap = null;
	private List<String> vistaExcludedTemplateIdsList;
	private ClinicalDataResponse400 defaultCDSResponse;
	private Map<String,VistaPreQueryExecutionInterface> vistaPreQueryExecutionMap;
	protected JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller;
	
	/**
	 * Returns one manager per binding, in the locator's order, or an empty collection when there
	 * are no bindings. Any failure while building a manager or its session factories ends the loop
	 * and propagates, so none of the managers built so far are returned. With 3 bindings and 2
	 * property holders, 6 session factories are built in total.
	 */
	public Collection<PersistenceManagerInterface> create() throws Exception {

		Collection<PersistenceManagerInterface> persistenceManagers = new ArrayList<PersistenceManagerInterface>();		
		
		Collection<Binding> dataSourceBindings = dataSourceBindingsLocator.getDataSourceBindings();

		for (Binding binding : dataSourceBindings){
		
			// The binding name serves both as the site identifier and as the {0} argument of the
			// manager identifier format.
			SiteSpecificHibernateReadPersistenceManager persistenceManager = createNewPersistenceManager(binding.getName());
			
			// The bound object is cast to DataSource, so a binding that holds anything else throws
			// ClassCastException and aborts the whole create() call.
			Map<String,SessionFactory> newSessionFactoryMap = createNewSessionFactoryMap((DataSource)binding.getObject());
			
			// The manager is added only after its session factories are set, so each returned
			// manager already has its map.
			persistenceManager.setSessionFactoryMap(newSessionFactoryMap);
			
			persistenceManagers.add(persistenceManager);
		}
		
		return persistenceManagers;
	}
		
	@Required
	public final void setSessionFactoryPropertyHolderMap(Map<String,SpringHibernateLocalSessionFactoryPropertyHolder> propertyHolderMap) {
		this.propertyHolderMap = propertyHolderMap;
	}

	@Required
	public final void setDataSourceBindingsLocator(JNDIDataSourceBindingsLocatorInterface dataSourcesLocator) {
		this.dataSourceBindingsLocator = dataSourcesLocator;
	}

	@Required
	public void setRules(List<BooleanRuleInterface> rules) {
		this.rules = rules;
	}

	@Required
	public void setTemplateQueryStrategyMap(Map<String, QueryStrategyInterface> templateQueryStrategyMap) {
		this.templateQueryStrategyMap = templateQueryStrategyMap;
	}

	@Required
	public void setWorkManager(WorkManagerInterface workManager) {
		this.workManager = workManager;
	}

	@Required
	public void setQueryThreadWorkManager(WorkManagerInterface queryThreadWorkManager) {
		this.queryThreadWorkManager = queryThreadWorkManager;
	}
	
	@Required
	public void setTemplateTimeoutMap(Map<String, String> templateTimeoutMap) {
		this.templateTimeoutMap = templateTimeoutMap;
	}

	public void setReadTimeout(long readTimeout) {
		this.readTimeout = readTimeout;
	}	

	@Required
	public void setPointInTimeUserType(Class<?> pointInTimeUserType) throws ClassNotFoundException {
		this.pointInTimeUserType = pointInTimeUserType;
	}
	
	@Required
	public void setManagerIdentifierFormat(String managerIdentifierFormat) {
		this.managerIdentifierFormat = managerIdentifierFormat;
	}
	
	/**
	 * Builds a fresh LocalSessionFactoryBean for every property holder, giving it the holder's
	 * mapping resources and Hibernate properties plus the shared data source. The resulting
	 * session factories are keyed the same way as the property holders, so an empty holder map
	 * gives an empty result.
	 */
	private Map<String,SessionFactory> createNewSessionFactoryMap(DataSource dataSource) throws Exception {
		
		Map<String,SessionFactory> newMap = new HashMap<String,SessionFactory>();

		for (Map.Entry<String, SpringHibernateLocalSessionFactoryPropertyHolder> entry : propertyHolderMap.entrySet()) {

			SpringHibernateLocalSessionFactoryPropertyHolder curPropertyHolder = entry.getValue();
	
			LocalSessionFactoryBean newFactory = new LocalSessionFactoryBean();
			
			newFactory.setMappingResources(curPropertyHolder.getMappingResources());
			newFactory.setHibernateProperties(curPropertyHolder.getHibernateProperties());
	
			newFactory.setDataSource(dataSource);
			// Spring's LocalSessionFactoryBean builds its SessionFactory in afterPropertiesSet, so
			// this call must come after the setters and before getObject().
			newFactory.afterPropertiesSet();
	
			SessionFactory sessionFactory = newFactory.getObject();
			
			newMap.put(entry.getKey(), sessionFactory);
		}
		
		return newMap;
	}

	private SiteSpecificHibernateReadPersistenceManager createNewPersistenceManager(
							String name) throws ClassNotFoundException {
		
		
		SiteSpecificHibernateReadPersistenceManager persistenceManager = new SiteSpecificHibernateReadPersistenceManager();
		
		// Only the identifier is formatted; the site identifier set below stays the raw binding
		// name.
		String managerIdentifier = MessageFormat.format(managerIdentifierFormat, name);
		
		persistenceManager.setManagerIdentifier(managerIdentifier);			
		persistenceManager.setPointInTimeUserType(this.pointInTimeUserType);
		persistenceManager.setRules(this.rules);
		
		persistenceManager.setSiteIdentifier(name);
		persistenceManager.setTemplateQueryStrategyMap(templateQueryStrategyMap);
		persistenceManager.setQueryThreadWorkManager(this.queryThreadWorkManager);
		persistenceManager.setTemplateTimeoutMap(this.templateTimeoutMap);
		persistenceManager.setVistaExcludedTemplateIdsList(this.vistaExcludedTemplateIdsList);
		persistenceManager.setDefaultCDSResponse(this.defaultCDSResponse);
		persistenceManager.setVistaPreQueryExecutionMap(vistaPreQueryExecutionMap);
		
		persistenceManager.setMarshallerUnmarshaller(this.marshallerUnmarshaller);

		// Building the log message is skipped when info logging is off.
		if (logger.isInfoEnabled()){
			String msg = "Created site specific persistence Manager: siteId=" + name + " managerIdentifier=" + managerIdentifier;
			logger.info(LogMessageUtil.buildMessage(null, null, null, msg),null);
		}
		
		return persistenceManager;
	}

	public void setVistaExcludedTemplateIdsList(
			List<String> vistaExcludedTemplateIdsList) {
		this.vistaExcludedTemplateIdsList = vistaExcludedTemplateIdsList;
	}

	
	public void setDefaultCDSResponse(ClinicalDataResponse400 defaultCDSResponse) {
		this.defaultCDSResponse = defaultCDSResponse;
	}

	public JaxBMarshallerUnmarshallerInterface getMarshallerUnmarshaller() {
		return marshallerUnmarshaller;
	}

	public void setMarshallerUnmarshaller(
			JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller) {
		this.marshallerUnmarshaller = marshallerUnmarshaller;
	}

	/**
	 * The setter name differs from the field name, so in Spring configuration this required
	 * property is "preQueryExecutionMap".
	 */
	@Required
	public void setPreQueryExecutionMap(
			Map<String, VistaPreQueryExecutionInterface> vistaPreQueryExecutionMap) {
		
		this.vistaPreQueryExecutionMap = vistaPreQueryExecutionMap;
	}
}

package gov.va.med.cds.template;

import gov.va.med.cds.clinicaldata.TemplateMetaDataInterface;

/**
 * Interface for the persistence management service responsible for loading templates
 * into the template cache.  Implements are responsible for keeping the data stored
 * in the persistence storage mechanism in synch with what is in the template cache.
 * 
 */
public interface TemplateCachePersistenceInterface {


	static final String TEMPLATE_RESOURCE_PATH_PREFIX = "jar:";
	static final String TEMPLATE_RESOURCE_PATH_SUFFIX = "!/template/*.xsd";
	/**
	 * Matches .meta files at any depth below the search path.
	 */
	static final String TEMPLATE_SEARCH_PATH_SUFFIX = "/**/*.meta";
	static final String TEMPLATE_JAR_PACKAGE = "templatecache/";

	
	public void saveTemplateMetaDataToPersistence (TemplateMetaDataInterface templateMetaData) throws TemplateCacheException;

	public void loadAllTemplatesIntoCache (TemplateCacheInterface templateCache)  throws TemplateCacheException;
	
	public void loadTemplateIntoCache (TemplateCacheInterface templateCache, String templateId)  throws TemplateCacheException;
}

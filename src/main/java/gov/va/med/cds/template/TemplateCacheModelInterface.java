package gov.va.med.cds.template;

import gov.va.med.cds.clinicaldata.TemplateMetaDataInterface;
import gov.va.med.cds.xml.schema.SchemaHelperInterface;

/**
 * Interface for  class that stores the wrapper object stored in the {@see TemplateCache}.
 * 
 */
public interface TemplateCacheModelInterface {

	public String getTemplateId ();

	public TemplateMetaDataInterface getTemplateMetaData();

	public void setTemplateMetaData(TemplateMetaDataInterface templateMetaData);

	public SchemaHelperInterface getSchemaHelper();

	public void setSchemaHelper(SchemaHelperInterface schemaHelper);

	/**
	 * In TemplateCacheModelData this is epoch milliseconds, since getTimeInCache subtracts it from
	 * the current time.
	 */
	public long getLoadedIntoCache();

	public void setLoadedIntoCache(long loadedIntoCache);

	public long getTimeInCache();
}

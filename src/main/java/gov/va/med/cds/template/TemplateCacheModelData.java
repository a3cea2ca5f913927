/*
 * Holds one template cache entry: its metadata, its schema helper and the time it was loaded.
 * getTemplateId reads through the metadata, so the metadata must be set first.
 */
package gov.va.med.cds.template;

import gov.va.med.cds.clinicaldata.TemplateMetaDataInterface;
import gov.va.med.cds.xml.schema.SchemaHelperInterface;

import java.util.Calendar;

public class TemplateCacheModelData implements TemplateCacheModelInterface {
	
	private SchemaHelperInterface schemaHelper = null;
	private TemplateMetaDataInterface templateMetaData = null;
	/**
	 * Starts at -1 until setLoadedIntoCache is called; getTimeInCache subtracts it from the
	 * clock's epoch milliseconds, so it must use that unit.
	 */
	long loadedIntoCache = -1L;
	
	@Override
	public String getTemplateId () {
		return templateMetaData.getTemplateId ();
	}
	
	@Override
	public TemplateMetaDataInterface getTemplateMetaData() {
		return templateMetaData;
	}
	
	@Override
	public void setTemplateMetaData(TemplateMetaDataInterface aTemplateMetaData) {
		this.templateMetaData = aTemplateMetaData;
	}
	
	@Override
	public SchemaHelperInterface getSchemaHelper() {
		return schemaHelper;
	}
	
	@Override
	public void setSchemaHelper(SchemaHelperInterface aSchemaHelper) {
		this.schemaHelper = aSchemaHelper;
	}
	
	@Override
	public long getLoadedIntoCache () {
		return loadedIntoCache;
	}
	
	@Override
	public void setLoadedIntoCache (long loadedIntoCache) {
		this.loadedIntoCache = loadedIntoCache;
	}
	
	@Override
	public long getTimeInCache () {
		// Gives elapsed milliseconds: an entry loaded at 1000 with the clock at 4000 gives 3000.
		long currentTime   = Calendar.getInstance ().getTimeInMillis ();
		long loadedIntoCache  = getLoadedIntoCache ();
		
		return  currentTime - loadedIntoCache;
	}
	
}

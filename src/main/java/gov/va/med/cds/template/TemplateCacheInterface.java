package gov.va.med.cds.template;

import gov.va.med.cds.clinicaldata.TemplateMetaDataInterface;
import gov.va.med.cds.xml.schema.SchemaHelperInterface;

import java.io.IOException;
import java.util.Set;

/**
 * Schema helpers and metadata are fetched by template id, the ids getTemplateCacheTemplateIds
 * returns.
 */
public interface TemplateCacheInterface {

	public SchemaHelperInterface getSchemaHelper (String templateId);
	public TemplateMetaDataInterface getTemplateMetaData (String templateId);
	public boolean isEmpty ();
	public void clear ();
	public void reSize(int size);
	public int getNumberOfTemplatesLoadedIntoTemplateCache ();
	public int getTemplateCacheThreshold ();
	public Set<String> getTemplateCacheTemplateIds ();

	/**
	 * Create a {@see SchemaHelper} object using the meta data given and
	 * load it into a template cache.
	 * 
	 * @param aTemplateMetaData meta data used to identify and load schema into template cache.
	 * @throws IOException if the schema cannot be read
	 */
	public void loadSchemaIntoCache (TemplateMetaDataInterface aTemplateMetaData) throws IOException;
}

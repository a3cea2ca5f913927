package gov.va.med.cds.xml.schema;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * In-memory cache for schema helpers, keyed by template id.
 *
 */

public class SchemaHelperCache {

	/**
	 * A concurrent map, so helpers can be put and read from several threads without extra locking.
	 */
	ConcurrentMap<String, SchemaHelperInterface> schemaHelperCache = new ConcurrentHashMap<String, SchemaHelperInterface>();
	
	/**
	 * Puts the SchemaHelperInterface in a cache so that it can be re-used without re-parsing the template zip file.
	 */
	public void putSchemaHelper(final String templateId, final SchemaHelperInterface schemaHelper)
	{
		// A later put for the same template id replaces the earlier helper.
		schemaHelperCache.put(templateId, schemaHelper);
	}

	/**
	 * Get the schemaHelper from the schemaHelperCache.
	 */
	public SchemaHelperInterface getSchemaHelper(final String templateId)
	{
		// Returns null when no helper has been put for the template id.
		return schemaHelperCache.get(templateId);
	}

}

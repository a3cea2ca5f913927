package gov.va.med.cds.filter;

import gov.va.med.cds.clinicaldata.FilterMetaDataInterface;

import java.util.Set;

import javax.xml.validation.Schema;

/**
 * The compiled filter schemas held in memory, by filter id, up to a threshold.
 */
public interface FilterMemoryCacheInterface {

	/**
	 * @return the compiled schema of the filter, or null when it is not held
	 */
	Schema getFilterSchema(String aFilterId);

	/**
	 * Compiles the filter schema of the metadata and holds it under the filter id.
	 */
	void loadFilterMetaDataIntoMemoryCache(String aFilterId, FilterMetaDataInterface aFilterMetaData);

	/**
	 * True when no schema is held.
	 */
	boolean isEmpty();

	/**
	 * Drops every schema. Lookups return null until the schemas are loaded again.
	 */
	void clear();

	void reSize(int newSize);

	int getNumberOfFilterSchemasLoadedIntoFilterCache();

	/**
	 * The most schemas held at once.
	 */
	int getFilterCacheThreshold();

	/**
	 * The ids of the schemas held when asked.
	 */
	Set<String> getFilterCacheFilterIds();
}

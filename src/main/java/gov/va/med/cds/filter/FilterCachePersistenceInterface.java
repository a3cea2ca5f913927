package gov.va.med.cds.filter;

import gov.va.med.cds.clinicaldata.FilterMetaDataInterface;

import java.util.Collection;
import java.util.List;

/**
 * Allows for the persistence of Filter Schemas for the purposes of caching.
 */
public interface FilterCachePersistenceInterface
{
    
    /** 
     * Persists a filter schema
     * 
     * @param aFilterMetaData
     */
    void persistFilterSchema (FilterMetaDataInterface aFilterMetaData);
    
    /** 
     * Loads all filter schemas from persistent store into the memory cache.
     */
    void loadAllFilterSchemasIntoMemoryCache (FilterMemoryCacheInterface aFilterMemoryCache);
    
    /** 
     * Loads a single filter schema from persistent store into the memory cache.  
     * 
     * @param aFilterId the filter id which points to a filter schema
     * @param aFilterMemoryCache the filter memory cache to populate
     */
    void loadFilterIntoMemoryCache (String aFilterId, FilterMemoryCacheInterface aFilterMemoryCache);

    /**
     * Remove a filter from persistence.
     * 
     * @param filterId
     */
    void removeFilterSchema(String filterId);

	/**
	 * Replaces the persisted filter set with the given collection.
	 */
	void replaceFilterPersistence(Collection<FilterMetaDataInterface> filterMetaDataCollection);
    
    /**
     * Get a listing of the filter ids from in persistence
     * 
     * @return List<String> - of filter ids.
     */
    List<String> getFilterIdentifiers();
}

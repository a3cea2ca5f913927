package gov.va.med.cds.filter;

import java.util.List;

/**
 * Management operations on the filter memory cache.
 */
public interface FilterManagerMBeanInterface
{

    /** 
     * Clear all the filter schemas out of the Filter Memory cache
     */
    void clearFilterMemoryCache();

    /**
     * Re-initialize the filter cache to sync with persistence.
     */
    void reinitializeFilterMemoryCache();

    /**
     * Resize the Filter Cache.
     * Sets the max number of filter schemas that are loaded in memory.
     *  
     * @param newSize - new size of the list to set
     */
    void resizeFilterMemoryCache(int newSize);

    /**
     * Get the number of filter schemas currently loaded into filter memory cache.
     *  
     * @return int
     */
    int getNumberOfFilterSchemasLoadedIntoFilterCache();

    /**
     * Get the threshold size (max limit) of filter schemas that can be loaded into filter memory cache.
     * 
     * @return int
     */
    int getFilterCacheThreshold();

    /**
     * Get a list of Filter IDs that are currently loaded into the filter memory cache.
     *  
     * @return List<String>
     */
    List<String> getFilterCacheFilterIds();

}

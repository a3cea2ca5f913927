/*
 * Declares the management operations that QueryCacheManager implements: turning caching on and
 * off, tuning the per-DataSource size and age limits, reporting hit, miss and entry counts, and
 * dumping, emptying or pruning the caches.
 */
package gov.va.med.cds.util;

public interface QueryCacheManagerMBeanInterface {

    public boolean isEnabled();
    public void setEnabled(boolean enabled);

    public long getMaxEntriesPerDataSource();
    public void setMaxEntriesPerDataSource(long maxEntriesPerDataSource);

    public long getMaxEntryAgeSeconds();
    public void setMaxEntryAgeSeconds(long maxEntryAgeSeconds);

    public String getQueryCacheManagerDump();
    public String emptyCache();
    public String removeEntriesExceedingMaxEntryAge();

    public long getCacheHitCount();
    public long getCacheMissCount();
    public long getDatasourceCacheCount();
    public long getCacheEntryCount();
    public String getMemoryUseEstimate();
}

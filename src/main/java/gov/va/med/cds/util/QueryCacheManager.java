/*
 * Maps each DataSource to its own QueryCache, so results fetched from one database are never
 * served for another, and exposes management controls over all the caches. A put resolves the
 * session's DataSource through Spring's SessionFactoryUtils and, on first use, creates that
 * source's cache with the current limits. A get finds the cache the same way, sometimes triggers
 * an age sweep, and locks the cache around the lookup. Disabling caching empties the map and sets
 * it to null, so every method that touches the map checks enabled first. getInstance returns a
 * shared instance, taken from the Spring bean once an application context has been set.
 */
package gov.va.med.cds.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.hibernate.Session;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.orm.hibernate4.SessionFactoryUtils;

/**
 * Implements a simple cacheing mechanism for hql queries. Only the hql queries
 * that return a non-empty/non-null list are cached.
 *
 * Regarding the caches themselves, one cache is maintained per datasource since
 * the data returned from different datasources will vary. For any datasource,
 * the cache is a QueryCache instance, which provides the core cache entry
 * refresh and age mechanisms.
 *
 */
public class QueryCacheManager implements QueryCacheManagerMBeanInterface, ApplicationContextAware {

    // begin constants

    public static final int ONE_DAY_IN_SECONDS = 86400;
    public static final int TWELVE_HOURS_IN_SECONDS = 43200;
    public static final int ONE_HOUR_IN_SECONDS = 3600;
    public static final int TWO_HOURS_IN_SECONDS = 7200;
    public static final int FOUR_HOURS_IN_SECONDS = 14400;
    /**
     * QueryCache also uses these defaults for a cache that is created outside the manager.
     */
    public static final int DEFAULT_MAX_ENTRIES_PER_DATASOURCE = 2000;
    public static final long DEFAULT_MAX_ENTRY_AGE_IN_SECONDS = 3600;

    // end constants

    private static QueryCacheManager instance;
    /**
     * Null while caching is disabled; it is re-created when caching is enabled again.
     */
    private HashMap<DataSource,QueryCache> dataSourceQueryCacheMap = new HashMap<DataSource,QueryCache>();
    private boolean enabled = true;
    private long maxEntriesPerDataSource = DEFAULT_MAX_ENTRIES_PER_DATASOURCE;
    private long maxDataAgeSeconds = DEFAULT_MAX_ENTRY_AGE_IN_SECONDS;
    /**
     * Static, so getInstance uses whatever context was most recently set on any instance.
     */
    private static ApplicationContext applicationContext;
    /**
     * Marks the start of the sweep interval used by optimize; it is set at construction, so the
     * first sweep can come only after one full max age has passed.
     */
    private long lastOptimizationTime = System.currentTimeMillis();

    public void setApplicationContext( ApplicationContext appContext ) throws BeansException {
        applicationContext = appContext;
        // Clearing the shared instance makes the next getInstance call fetch the bean from the new
        // context.
        instance = null;
    }

    public QueryCacheManager() {
    }

    /**
     * Returns the stored instance if there is one. Otherwise it creates a plain new instance when
     * no context is set, or else takes the context's queryCacheManager bean.
     */
    public static QueryCacheManager getInstance() {
        if (instance != null) {
            return instance;
        }
        // this loads a new instance if no singleton instance found
        if (applicationContext == null) {
            instance = new QueryCacheManager(); // no applicationContext loaded yet, e.g. in testing
            return instance;
        }
        instance = (QueryCacheManager)applicationContext.getBean("queryCacheManager");
        return instance;
    }

    public void put(
            Session session,
            String queryName,
            String paramName,
            Object paramValue,
            List<Object> results) {
        // Checked here too, so a disabled manager does not even build the parameter map.
        if ( ! enabled ) {
            return;
        }
        HashMap<String,Object> queryParams = new HashMap<String,Object>();
        queryParams.put(paramName,paramValue);
        put(session, queryName, queryParams, results);
    }

    public synchronized void put(
            Session session,
            String queryName,
            HashMap<String,Object> queryParams,
            List<Object> results) {
        if ( ! enabled ) {
            return;
        }
        // Empty results are not cached, the same rule QueryCache applies, so the caller's query
        // runs again next time.
        if (results == null || results.isEmpty() ) {
            return;
        }
        // Without a session there is no DataSource to key on, so nothing is stored.
        if (session == null) {
            return;
        }
        DataSource sessionDataSource =
            SessionFactoryUtils.getDataSource(session.getSessionFactory());

        // The first put for a DataSource creates its cache with the current limits; later changes
        // reach it through the setters below. Puts and the sweep are synchronized, so two puts for
        // a new DataSource make one cache and the sweep never walks the map while it grows.
        if (dataSourceQueryCacheMap.containsKey(sessionDataSource)) {
            QueryCache existingCache = dataSourceQueryCacheMap.get(sessionDataSource);
            synchronized (existingCache) {
                existingCache.put(queryName, queryParams, results);
            }
        } else {
            QueryCache newCacheForDatasource = new QueryCache();
            newCacheForDatasource.setMaxEntries(maxEntriesPerDataSource);
            newCacheForDatasource.setMaxEntryAgeInSeconds(maxDataAgeSeconds);
            synchronized (newCacheForDatasource) {
                newCacheForDatasource.put(queryName, queryParams, results);
            }
            dataSourceQueryCacheMap.put(sessionDataSource, newCacheForDatasource);
        }
    }

    // this is called whenever the get method is called
    private void optimize() {
        // Only about one call in twenty gets past this gate, so most gets skip the timing check.
        if ( Math.random() > 0.05) {  // randomizes occurrences
            return;
        }
        long maxDataAgeTime = maxDataAgeSeconds * 1000L;
        long timeSinceLastOptimization = System.currentTimeMillis() - lastOptimizationTime;
        // A sweep also needs a full max age to have passed since the last one: with the default
        // 3600 seconds, that is 3,600,000 ms.
        if (maxDataAgeTime > timeSinceLastOptimization) {
            return;
        }
        removeEntriesExceedingMaxEntryAge();
        // The timestamp is reset after the sweep, which starts the next interval.
        setLastOptimizationTime(System.currentTimeMillis());
    }

    public List<Object> get(
            Session session,
            String queryName,
            String paramName,
            Object paramValue) {
        if ( ! enabled ) {
            return null;
        }
        DataSource sessionDataSource =
            SessionFactoryUtils.getDataSource(session.getSessionFactory());
        QueryCache cache = dataSourceQueryCacheMap.get(sessionDataSource);
        // No cache means nothing was ever stored for this DataSource, so this is a miss that no
        // counter records, and no sweep runs.
        if (cache == null) {
            return null;
        }
        // The sweep runs outside the cache lock; it takes the manager lock and then each cache's
        // own lock.
        optimize();
        synchronized (cache) {
            return cache.get(queryName, paramName, paramValue);
        }
    }

    public List<Object> get(
            Session session,
            String queryName,
            HashMap<String,Object> params) {
        if ( ! enabled ) {
            return null;
        }
        DataSource sessionDataSource =
            SessionFactoryUtils.getDataSource(session.getSessionFactory());
        // Same path as the single-parameter get, but the lookup key is built from the whole
        // parameter map.
        QueryCache cache = dataSourceQueryCacheMap.get(sessionDataSource);
        if (cache == null) {
            return null;
        }
        optimize();

        synchronized (cache) {
            return cache.get(queryName, params);
        }
    }

    // For JMX bean management

    /*
     * (non-Javadoc)
     *
     * @see gov.va.med.cds.util.QueryCacheManagerMBeanInterface#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /*
     * (non-Javadoc)
     *
     * @see gov.va.med.cds.util.QueryCacheManagerMBeanInterface#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Setting the current state again returns early, so enabling twice keeps the existing
        // caches.
        if (this.enabled == enabled) {  // this is all that is needed if state same
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            // The map is null only after caching was disabled, so re-enabling starts with an empty
            // map.
            if (dataSourceQueryCacheMap == null) {
                dataSourceQueryCacheMap = new HashMap<DataSource,QueryCache>();
            }
        } else {
            for (QueryCache cache : dataSourceQueryCacheMap.values()) {
                cache.clear();
                cache = null;
            }
            // Every entry and all statistics are dropped; until caching is enabled again, the
            // count getters return -1.
            dataSourceQueryCacheMap.clear();
            dataSourceQueryCacheMap = null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see gov.va.med.cds.util.QueryCacheManagerMBeanInterface#getMaxEntriesPerDataSource()
     */
    @Override
    public long getMaxEntriesPerDataSource() {
        return maxEntriesPerDataSource;
    }

    /*
     * (non-Javadoc)
     *
     * @see gov.va.med.cds.util.QueryCacheManagerMBeanInterface#setMaxEntriesPerDataSource(
     * long)
     */
    @Override
    public void setMaxEntriesPerDataSource(long maxEntriesPerDataSource) {
        // Zero or negative limits are rejected; caching is turned off through setEnabled instead.
        if (maxEntriesPerDataSource < 1) {
            throw new java.lang.IllegalArgumentException(
                    "maxEntriesPerDataSource cannot be less than 1. " +
                    "To disable the cacheing mechanism, call setEnabled() with a value of " +
                    "'false'");
        }
        this.maxEntriesPerDataSource = maxEntriesPerDataSource;
        // The new value is stored even while caching is disabled, so caches created after
        // re-enabling use it; the map is null then, so the loop must be skipped.
        if ( ! enabled ) {
            return;
        }
        for (QueryCache cache : dataSourceQueryCacheMap.values()) {
            // Each existing cache that is over the new limit trims at once.
            cache.setMaxEntries(maxEntriesPerDataSource);
        }
    }

    public long getMaxEntryAgeSeconds() {
        return maxDataAgeSeconds;
    }

    /*
     * (non-Javadoc)
     *
     * @see gov.va.med.cds.util.QueryCacheManagerMBeanInterface#setMaxEntryAgeSeconds(long)
     */
    @Override
    public void setMaxEntryAgeSeconds(long maxDataAgeSeconds) {
        // Zero or negative ages are rejected, just as for the entry limit.
        if (maxDataAgeSeconds < 1) {
            throw new java.lang.IllegalArgumentException(
                    "The MaxDataAgeSeconds cannot be set to a number less than 1. " +
                    "To disable the cacheing mechanism, call setEnabled() with a value of " +
                    "'false'");
        }
        // Stored first for the same reason as the entry limit; each existing cache sweeps under
        // the new age as soon as it is updated.
        this.maxDataAgeSeconds = maxDataAgeSeconds;
        if ( ! enabled ) {
            return;
        }
        for (QueryCache cache : dataSourceQueryCacheMap.values()) {
            cache.setMaxEntryAgeInSeconds(maxDataAgeSeconds);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see gov.va.med.cds.util.QueryCacheManagerMBeanInterface#getCacheHitCount()
     */
    @Override
    public long getCacheHitCount() {
        if ( ! enabled ) {
            // -1 stands for disabled, since the map is null and there is nothing to count.
            return -1;
        }
        int count = 0;
        // Totals are summed across every DataSource cache.
        for (QueryCache cache : dataSourceQueryCacheMap.values()) {
            count += cache.getCacheHitCount();
        }
        return count;
    }

    /*
     * (non-Javadoc)
     *
     * @see gov.va.med.cds.util.QueryCacheManagerMBeanInterface#getCacheMissCount()
     */
    @Override
    public long getCacheMissCount() {
        if ( ! enabled ) {
            return -1;
        }
        int count = 0;
        for (QueryCache cache : dataSourceQueryCacheMap.values()) {
            count += cache.getCacheMissCount();
        }
        return count;
    }

    /*
     * (non-Javadoc)
     *
     * @see gov.va.med.cds.util.QueryCacheManagerMBeanInterface#getCacheEntryCount()
     */
    @Override
    public long getCacheEntryCount() {
        if ( ! enabled ) {
            return -1;
        }
        int count = 0;
        for (QueryCache cache : dataSourceQueryCacheMap.values()) {
            count += cache.size();
        }
        return count;
    }

    /*
     * (non-Javadoc)
     *
     * @see gov.va.med.cds.util.QueryCacheManagerMBeanInterface#getDatasourceCacheCount()
     */
    @Override
    public long getDatasourceCacheCount() {
        if ( ! enabled ) {
            return -1;
        }
        return dataSourceQueryCacheMap.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see gov.va.med.cds.util.QueryCacheManagerMBeanInterface#getQueryCacheManagerDump()
     */
    @Override
    public String getQueryCacheManagerDump() {
        // The same XML as toString, or the disabled message when caching is off.
        return toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see gov.va.med.cds.util.QueryCacheManagerMBeanInterface#emptyCache()
     */
    @Override
    public String emptyCache() {
        if ( ! enabled ) {
            return
               "Since caching is not enabled, the caches are already empty.";
        }
        // Counts are taken before clearing so the message reports what was removed; 1 entry in 1
        // cache gives 'The Query caches are now empty. 1 entry was removed from 1 DataSource
        // Cache.'
        long entryCount = getCacheEntryCount();
        long dataSourceCount = getDatasourceCacheCount();
        dataSourceQueryCacheMap.clear();
        dataSourceQueryCacheMap = null;
        // A fresh map is installed, so caching goes on and the next puts build new caches.
        dataSourceQueryCacheMap = new HashMap<DataSource,QueryCache>();
        return
          "The Query caches are now empty. " +
          entryCount + (entryCount == 1 ? " entry was " : " entries were ") +
          "removed from " +
          dataSourceCount + (dataSourceCount == 1 ? " DataSource Cache." : " DataSource Caches.");
    }
    

    /*
     * (non-Javadoc)
     *
     * @see gov.va.med.cds.util.QueryCacheManagerMBeanInterface#removeEntriesExceedingMaxEntryAge()
     */
    @Override
    public synchronized String removeEntriesExceedingMaxEntryAge() {
        if ( ! enabled ) {
            return "Since caching is not enabled, the caches are empty.";
        }
        int count = 0;
        for (QueryCache cache : dataSourceQueryCacheMap.values()) {
            // Each cache drops its own expired entries and reports how many it removed.
            count += cache.removeEntriesExceedingMaxEntryAge();
        }

        // Caches left empty are dropped, so a later put for that DataSource builds a new one with
        // the current limits; keys are collected first so the map is not changed while it is
        // iterated.
        ArrayList<DataSource> keysToRemove = new ArrayList<DataSource>();
        for (DataSource ds : dataSourceQueryCacheMap.keySet()) {
            if (dataSourceQueryCacheMap.get(ds).size() == 0) {
                keysToRemove.add(ds);
            }
        }
        for ( DataSource ds : keysToRemove) {
            dataSourceQueryCacheMap.remove(ds);
        }

        // A count of 1 gives '1 cached entry exceeding the max age was removed.', and 0 gives '0
        // cached entries exceeding the max age were removed.'
        return
           (count == 1 ? "1 cached entry" : count + " cached entries") +
           " exceeding the max age" +
           (count == 1 ? " was" : " were") +
           " removed.";
    }

    public Element toElement() {
        DocumentFactory df = new DocumentFactory();

        Element e = df.createElement(this.getClass().getSimpleName());
        if ( ! enabled ) {
            e.add(df.createComment("Query Caching is currently not enabled"));
            return e;
        }
        e.add(df.createAttribute(e, "numberOfCaches", "" + dataSourceQueryCacheMap.size()));
        long hitCount = getCacheHitCount();
        long missCount = getCacheMissCount();
        // The totals come from the getters, which sum over all caches; with no lookups, 0/0 is NaN
        // and rounds to 0, while 3 hits and 1 miss give '75%'.
        long hitPercentage = Math.round((hitCount * 100d) / ((double)hitCount + missCount));
        e.add(df.createAttribute(e, "overallCachingHitCount", "" + hitCount));
        e.add(df.createAttribute(e, "overallCachingMissCount", "" + missCount));
        e.add(df.createAttribute(e, "overallCachingHitPercentage", "" + hitPercentage + "%"));

        Element entries = df.createElement("entries");
        e.add(entries);
        Element dsqc;
        for (DataSource key : dataSourceQueryCacheMap.keySet()) {
            dsqc = df.createElement("dataSourceQueryCache");
            // Each cache is labelled by its DataSource's toString, since the map holds no other
            // name for it.
            dsqc.add(df.createAttribute(dsqc,"dataSourceIdentifier",key.toString()));
            dsqc.add(dataSourceQueryCacheMap.get(key).toElement());
            entries.add(dsqc);
        }
        return e;
    }

    public String toString() {
        if ( ! enabled ) {
            return "Query Caching is currently not enabled";
        }
        return toElement().asXML();
    }

    /*
     * (non-Javadoc)
     *
     * @see gov.va.med.cds.util.QueryCacheManagerMBeanInterface#getMemoryUseEstimate()
     */
    @Override
    public String getMemoryUseEstimate() {
        if ( ! enabled ) {
            return
               "Query Caching is currently not enabled. Neglible use of memory.";
        }

        // The estimate is the byte length of the XML dump in the platform default charset, not the
        // memory the caches actually hold; 1234567 is formatted as '1,234,567 bytes.'
        long byteEstimate = toString().getBytes().length;

        DecimalFormat decimalFormat = new DecimalFormat("###,###");
        String bytesString =  decimalFormat.format(byteEstimate);
        return bytesString + " bytes.";
    }

    private synchronized void setLastOptimizationTime(long aLastOptimizationTime) {
        lastOptimizationTime = aLastOptimizationTime;
    }

}

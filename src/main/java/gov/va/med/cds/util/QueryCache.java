/*
 * Keeps query results in a map keyed by query identifier and parameters, and evicts entries both
 * by count and by age. Each put wraps the results in a QueryCacheValue, and the map's
 * removeEldestEntry drops the first entry in iteration order once the size passes maxEntries. Each
 * lookup checks the entry's age and counts a hit or a miss. A hit is re-inserted at the end, so
 * with the map's insertion order, iteration runs from least to most recently used. Most methods
 * are synchronized on the cache instance, and the manager also locks that instance around its
 * calls.
 */
package gov.va.med.cds.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Implements an in-memory least-recently-used (LRU) cache based on a
 * LinkedHashMap.
 *
 */
public class QueryCache extends LinkedHashMap<QueryCacheKey,QueryCacheValue> {

    /**
     * Both counters only ever grow; they feed the hit percentage in toElement and the manager's
     * totals.
     */
    private long cacheHitCount = 0L;
    private long cacheMissCount = 0L;
    /**
     * The defaults match the manager's; the manager overrides both right after it creates a cache.
     */
    private long maxEntries = QueryCacheManager.DEFAULT_MAX_ENTRIES_PER_DATASOURCE;
    private long maxEntryAgeInSeconds = QueryCacheManager.DEFAULT_MAX_ENTRY_AGE_IN_SECONDS;

    public QueryCache() {
    }

    public synchronized void put(
            String queryIdentifier,
            String paramName,
            Object paramValue,
            List<Object> results) {
        HashMap<String,Object> queryParams = new HashMap<String,Object>();
        queryParams.put(paramName, paramValue);
        put(queryIdentifier, queryParams, results);
    }


    public synchronized void put(
            String queryIdentifier,
            HashMap<String,Object>queryParams, 
            List<Object> results) {
        // Null or empty results are never stored, so a later lookup of that query misses and the
        // query runs again.
        if (results == null || results.isEmpty()) {
            return;
        }
        QueryCacheKey key = new QueryCacheKey(queryIdentifier, queryParams);
        // Inserting a new key can make removeEldestEntry evict the least recently used entry; the
        // trim below removes any excess that is still left.
        put(key, new QueryCacheValue(results));
        if (this.size() > maxEntries) {
            removeElementsExceedingMaxSize();
        }
    }

    public synchronized List<Object> get(
            String queryIdentifier, 
            String paramName, 
            Object paramValue) {
        QueryCacheKey key = new QueryCacheKey(queryIdentifier, paramName, paramValue);
        return getWithKey(key);
    }

    public synchronized List<Object> get(
            String queryIdentifier,
            HashMap<String,Object> queryParams) {
        QueryCacheKey key = new QueryCacheKey(queryIdentifier, queryParams);
        return getWithKey(key);
    }

    private synchronized List<Object> getWithKey( QueryCacheKey key) {
        QueryCacheValue cachedValue = super.get(key);
        if (cachedValue == null) {
            cacheMissCount++;
            return null;
        } else {
            // Age is checked on read, so an expired entry stays in the map until it is looked up
            // or swept.
            if ( cachedValue.exceedsMaxAge(maxEntryAgeInSeconds) ) {
                cachedValue = null;
                remove(key);
                cacheMissCount++;
                return null;
            }
            cacheHitCount++;
            // remove and reset to cause this to be at the end of the list for LRU.
            remove(key);
            // Re-inserting the same key leaves the size unchanged, so removeEldestEntry evicts
            // nothing here.
            put(key, cachedValue);
            return cachedValue.getCachedValue();
        }
    }

    public long getCacheHitCount() {
        return cacheHitCount;
    }

    public long getCacheMissCount() {
        return cacheMissCount;
    }

    public String toString() {
        return toElement().asXML();
    }

    public synchronized Element toElement() {
        // With no lookups yet, 0/0 gives NaN, which Math.round turns into 0; 3 hits and 1 miss
        // give 75.0.
        double hitPercentage = Math.round((cacheHitCount * 100d) / ((double)cacheMissCount + cacheHitCount));
        DocumentFactory df = new DocumentFactory();

        Element e = df.createElement(this.getClass().getSimpleName());
        e.add(df.createAttribute(e, "cacheSize", "" + size()));
        e.add(df.createAttribute(e, "cacheHitCount", "" + cacheHitCount));
        e.add(df.createAttribute(e, "cacheMissCount", "" + cacheMissCount));
        e.add(df.createAttribute(e, "cacheHitPercentage", "" + hitPercentage));

        Element entries = df.createElement("entries");
        e.add(entries);
        for (QueryCacheKey key : keySet()) {
            entries.add(key.toElement());
            // get with a QueryCacheKey resolves to the map's own get, so it returns the
            // QueryCacheValue without changing the counters or the order.
            entries.add(get(key).toElement());
        }
        return e;
    }

    @Override
    protected synchronized boolean removeEldestEntry(Map.Entry<QueryCacheKey,QueryCacheValue> eldest) {
        // The map calls this after each insertion; returning true removes the eldest entry, the
        // first in iteration order.
        return size() > maxEntries;
    }

    /**
     * @return the maxEntries
     */
    public synchronized long getMaxEntries() {
        return maxEntries;
    }

    /**
     * @param maxEntries the maxEntries to set
     */
    public synchronized void setMaxEntries(long maxEntries) {
        this.maxEntries = maxEntries;
        // Lowering the limit trims at once instead of waiting for the next insertion.
        if (maxEntries < size()) {
            removeElementsExceedingMaxSize();
        }
    }

    /**
     * @return the maxEntryAgeInSeconds
     */
    public synchronized long getMaxEntryAgeInSeconds() {
        return maxEntryAgeInSeconds;
    }

    /**
     * @param maxEntryAgeInSeconds the maxEntryAgeInSeconds to set
     */
    public synchronized void setMaxEntryAgeInSeconds(long maxEntryAgeInSeconds) {
        this.maxEntryAgeInSeconds = maxEntryAgeInSeconds;
        // Changing the age limit sweeps at once, so entries that are too old under the new limit
        // go now.
        removeEntriesExceedingMaxEntryAge();
    }

    /**
     *
     * This will correctly handle concurrency because it is synchronized.
     */
    private synchronized void removeElementsExceedingMaxSize() {
        int currentSize = size();
        // Removes the first keys in iteration order, which are the least recently used: with 10
        // entries and maxEntries 7, the first 3 go.
        int reductionNeeded = currentSize - (int)maxEntries;
        if (reductionNeeded <=0) {
            return;
        }
        ArrayList<QueryCacheKey> keysToRemove = new ArrayList<QueryCacheKey>();
        int counter = 0;
        for (QueryCacheKey key : keySet()) {
            if (counter >= reductionNeeded) {
                break;
            }
            keysToRemove.add(key);
            counter++;
        }
        // Keys are collected first and removed afterwards, because removing while iterating the
        // key set would throw ConcurrentModificationException.
        for (QueryCacheKey key : keysToRemove) {
            remove(key);
        }
    }

    /**
     * @return - the number of entries removed
     *
     */
    public synchronized int removeEntriesExceedingMaxEntryAge() {
        int count = 0;
        ArrayList<QueryCacheKey> keysToRemove = new ArrayList<QueryCacheKey>();
        for (QueryCacheKey key : keySet()) {
            if (key == null) {
                continue;
            }
            QueryCacheValue value = get(key);
            // A key with a null value is swept along with the expired ones.
            if (value == null) {
                keysToRemove.add(key);
            } else if (value.exceedsMaxAge(maxEntryAgeInSeconds)) {
                keysToRemove.add(key);
            }
        }
        for ( QueryCacheKey key : keysToRemove) {
            remove(key);
            count++;
        }

        return count;
    }
}

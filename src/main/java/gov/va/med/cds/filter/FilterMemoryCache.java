package gov.va.med.cds.filter;

import gov.va.med.cds.clinicaldata.FilterMetaDataInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exception.FilterCacheException;
import gov.va.med.cds.util.LRUHashMap;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Holds the compiled schema of each filter by filter id. The LRUHashMap given in the constructor
 * holds the entries, so at most its threshold of filters stay loaded and the least recently used
 * one goes first. Lookups share a read lock; loads, clear and reSize take the write lock.
 */
public class FilterMemoryCache implements FilterMemoryCacheInterface {

	private static final Log logger = LogFactory.getLog(FilterMemoryCache.class);

	private final ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();

	private final Lock readLock = reentrantReadWriteLock.readLock();

	private final Lock writeLock = reentrantReadWriteLock.writeLock();

	/**
	 * Entries are only changed under the write lock.
	 */
	private LRUHashMap<String, Schema> filterSchemaMap = null;

	public FilterMemoryCache(LRUHashMap<String, Schema> aMap) {
		this.filterSchemaMap = aMap;
	}

	@Override
	public Schema getFilterSchema(String aFilterId) {
		readLock.lock();
		try {
			return this.filterSchemaMap.get(aFilterId);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * The schema is compiled before the write lock is taken, so readers are not held up by it. A
	 * schema loaded again replaces the one held.
	 */
	@Override
	public void loadFilterMetaDataIntoMemoryCache(String aFilterId, FilterMetaDataInterface aFilterMetaData) {
		Schema schema;
		try {
			// A new SchemaFactory per load, because factories are not thread-safe and loads run
			// outside the lock.
			SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// A compiled Schema is immutable and can be shared by every reader of the cache.
			schema = schemaFactory.newSchema(new StreamSource(new StringReader(aFilterMetaData.getFilterSchema())));
		} catch (SAXException e) {
			// A schema that fails to compile leaves the entry already held for that id in place.
			// The exception carries the filter id and the parser message.
			throw new FilterCacheException(ErrorCodeEnum.UNABLE_TO_READ_FILTER_SCHEMA, e, aFilterId, e.getMessage());
		}
		// The check skips building the message when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("loaded filter schema " + aFilterId);
		}

		writeLock.lock();
		try {
			this.filterSchemaMap.put(aFilterId, schema);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public boolean isEmpty() {
		readLock.lock();
		try {
			return this.filterSchemaMap.isEmpty();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public void clear() {
		writeLock.lock();
		try {
			// Later lookups return null until the filters are loaded again.
			this.filterSchemaMap.clear();
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void reSize(int newSize) {
		writeLock.lock();
		try {
			// Under the write lock, so no lookup or load runs while the map changes its threshold.
			this.filterSchemaMap.reSize(newSize);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public int getNumberOfFilterSchemasLoadedIntoFilterCache() {
		return this.filterSchemaMap.size();
	}

	@Override
	public int getFilterCacheThreshold() {
		return this.filterSchemaMap.getMapThreshold();
	}

	/**
	 * A copy taken under the write lock, as lookups reorder the entries while the keys are read.
	 */
	@Override
	public Set<String> getFilterCacheFilterIds() {
		writeLock.lock();
		try {
			// A copy, so callers can iterate it while loads go on.
			return new HashSet<String>(this.filterSchemaMap.keySet());
		} finally {
			writeLock.unlock();
		}
	}
}

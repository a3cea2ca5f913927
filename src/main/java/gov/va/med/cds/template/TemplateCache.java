package gov.va.med.cds.template;

import gov.va.med.cds.clinicaldata.TemplateMetaDataInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exception.InitializationException;
import gov.va.med.cds.util.LRUHashMap;
import gov.va.med.cds.util.LogMessageUtil;
import gov.va.med.cds.xml.schema.SchemaHelper;
import gov.va.med.cds.xml.schema.SchemaHelperInterface;

import java.io.IOException;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link TemplateCache} Implements an in-memory storage area for TemplateMetaData and
 * associated schemaHelpers. Clients should construct a new instance of TemplateCache
 * for each cache. The LRUHashMap specified in the constructor is used to hold
 * cache entries. The map values are mapped to an
 * interface - {@link TemplateCacheModelInterface}. TemplateCacheModelData is
 * the implementation.
 */
public class TemplateCache implements TemplateCacheInterface {

	/**
	 * Log which outputs messages for debugging purposes.
	 */
	private static final Log logger = LogFactory.getLog(TemplateCache.class);

	/**
	 * Manages the ability to prevent additional read locks from being obtained
	 * if a write lock has been previously set.
	 */
	private final ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();

	/**
	 * Controls read access to templateCacheModelMap
	 */
	private final Lock readLock = reentrantReadWriteLock.readLock();
	/**
	 * Controls write access to templateCacheModelMap
	 */
	private final Lock writeLock = reentrantReadWriteLock.writeLock();

	/**
	 * Collection of TemplateModelDatas.
	 */
	private LRUHashMap<String, TemplateCacheModelInterface> templateCacheModelMap = null;

	/**
	 * Constructor.
	 */
	public TemplateCache(
			LRUHashMap<String, TemplateCacheModelInterface> aMap) {
		// The map is used as given, not copied; code that also holds aMap reaches it without these
		// locks.
		this.templateCacheModelMap = aMap;
	}

	/**
	 * Given a TemplateMetaData, creates a TemplateModelData and loads it into
	 * the existing templateCacheModelData HashMap. The map maintains key,value
	 * pairs containing template ID and the TemplateModelData. Uses a write
	 * lock and template ID to ensure that the TemplateModelData is not loaded
	 * if a duplicate one already exists in the templateCacheModelData HashMap.
	 * 
	 * @param aTemplateMetaData
	 * @throws IOException
	 */
	@Override
	public void loadSchemaIntoCache(TemplateMetaDataInterface aTemplateMetaData)
			throws IOException {

		TemplateCacheModelInterface templateCacheModel = null;
		SchemaHelper schemaHelper;
		try {
			if (logger.isDebugEnabled())
				logger.debug("loading schema "
						+ aTemplateMetaData.getTemplateName());

			// The jar is parsed and the schema helper built before any lock is taken, so slow
			// parsing does not hold up readers.
			Blob schemaJar = new SerialBlob(aTemplateMetaData.getTemplateJar());

			schemaHelper = getSchemaHelper(aTemplateMetaData, schemaJar);

			if (logger.isDebugEnabled())
				logger.debug("loaded schema "
						+ aTemplateMetaData.getTemplateName());

		} catch (Exception e) {
			// Any failure here, including a null jar, is reported with the template name.
			throw new InitializationException(
					ErrorCodeEnum.UNABLE_TO_LOAD_SCHEMAS_INTO_CACHE, e,
					aTemplateMetaData.getTemplateName(), e.getMessage());
		}

		// The first check runs without a lock as a cheap skip. The check under the write lock
		// decides, so two loaders of one id add only one entry. A template already cached is never
		// replaced here.
		String templateId = aTemplateMetaData.getTemplateId();

		// Load the template into the templateCacheModelMap
		if (!this.templateCacheModelMap.containsKey(templateId)) {
			// Obtain a write lock
			writeLock.lock();
			try {
				// Check again if a templateCacheModel exists with the same key
				// and confirm that with a write lock obtained, that no
				// templateCacheModel exists with the given key.
				if (!this.templateCacheModelMap.containsKey(templateId)) {
					templateCacheModel = new TemplateCacheModelData();
					templateCacheModel.setTemplateMetaData(aTemplateMetaData);
					templateCacheModel.setSchemaHelper(schemaHelper);
					// Load time in milliseconds since the epoch.
					templateCacheModel.setLoadedIntoCache(Calendar
							.getInstance().getTimeInMillis());
					this.templateCacheModelMap.put(templateId,
							templateCacheModel);
				} else {
					if (logger.isInfoEnabled()) {
						String msg = "The template ID='"
								+ templateId
								+ "' already exists. The template registry will not add another one.";
						logger.info(LogMessageUtil.buildMessage(null, null,
								null, msg), null);
					}
				}
			} finally {
				// Clean up and release the write lock
				writeLock.unlock();
			}

		}
	}

	/**
	 * The read lock lets lookups run together but makes them wait for load, clear and reSize.
	 */
	public TemplateCacheModelInterface getTemplateCacheModel(String aTemplateId) {
		TemplateCacheModelInterface templateCacheModel = null;

		// Get a template cache model entry
		try {
			// Lock the read resource
			readLock.lock();
			// Obtain the entry identified by the key, templateId
			templateCacheModel = this.templateCacheModelMap.get(aTemplateId);
		} finally {
			// De-allocate the lock
			readLock.unlock();
		}
		return templateCacheModel;
	}

	/**
	 * Returns a copy of the entries, so the caller reads them after the read lock has been released.
	 */
	public Collection<TemplateCacheModelInterface> getAllTemplateCacheModels() {
		Collection<TemplateCacheModelInterface> allTemplateCacheModels = null;

		// Get all template cache model entries
		try {
			// Lock the read resource
			readLock.lock();
			// Obtain a copy of the entries; lookups reorder the map, so its own lock is held too
			synchronized (this.templateCacheModelMap) {
				allTemplateCacheModels = new ArrayList<TemplateCacheModelInterface>(this.templateCacheModelMap.values());
			}
		} finally {
			// De-allocate the lock
			readLock.unlock();
		}
		return allTemplateCacheModels;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gov.va.med.cds.template.TemplateCacheInterface#getTemplateMetaData(java
	 * .lang.String)
	 */
	@Override
	public TemplateMetaDataInterface getTemplateMetaData(String aTemplateId) {
		TemplateMetaDataInterface templateMetaData = null;
		// Obtain templateModelData data using the templateId
		TemplateCacheModelInterface templateCacheModel = getTemplateCacheModel(aTemplateId);
		if (templateCacheModel != null) {
			// Get the meta data
			templateMetaData = templateCacheModel.getTemplateMetaData();
		}
		return templateMetaData;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gov.va.med.cds.template.TemplateCacheInterface#getSchemaHelper(java.lang
	 * .String)
	 */
	@Override
	public SchemaHelperInterface getSchemaHelper(String aTemplateId) {
		SchemaHelperInterface schemaHelper = null;
		// Obtain templateModelData data using the templateId
		TemplateCacheModelInterface templateCacheModel = getTemplateCacheModel(aTemplateId);
		if (templateCacheModel != null) {
			// Get the schema helper
			schemaHelper = templateCacheModel.getSchemaHelper();
		}
		return schemaHelper;
	}

	@Override
	public boolean isEmpty() {
		// Only taken when the map call below throws before assigning.
		boolean isEmpty = true;
		try {
			// Lock the read resource
			readLock.lock();
			// Check whether the map holds any entries
			isEmpty = this.templateCacheModelMap.isEmpty();
		} finally {
			// De-allocate the lock
			readLock.unlock();
		}
		return isEmpty;
	}

	/**
	 * The write lock waits for all current readers before clearing.
	 */
	@Override
	public void clear() {
		// To clear the map, we need a write lock
		try {
			// Obtain a write lock
			writeLock.lock();
			// Remove all entries from the map.
			this.templateCacheModelMap.clear();
		} finally {
			// Clean up and release the write lock
			writeLock.unlock();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see gov.va.med.cds.template.TemplateCacheInterface#reSize(int)
	 */
	@Override
	public void reSize(int newSize) {
		// To change the size of the map, we need a write lock
		try {
			// Obtain a write lock
			writeLock.lock();
			// Change the size of the map.
			this.templateCacheModelMap.reSize(newSize);
		} finally {
			// Clean up and release the write lock
			writeLock.unlock();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gov.va.med.cds.template.TemplateCacheInterface#getNumberOfTemplatesLoadedIntoTemplateCache
	 * ()
	 */
	@Override
	public int getNumberOfTemplatesLoadedIntoTemplateCache() {
		// Reads the size without taking the read lock.
		return this.templateCacheModelMap.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gov.va.med.cds.template.TemplateCacheInterface#getTemplateCacheThreshold
	 * ()
	 */
	@Override
	public int getTemplateCacheThreshold() {
		// Reads the threshold without taking the read lock.
		return this.templateCacheModelMap.getMapThreshold();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * gov.va.med.cds.template.TemplateCacheInterface#getTemplateCacheTemplateIds
	 * ()
	 */
	@Override
	public Set<String> getTemplateCacheTemplateIds() {
		// A copy of the key set, taken as getAllTemplateCacheModels takes its copy.
		try {
			readLock.lock();
			synchronized (this.templateCacheModelMap) {
				return new HashSet<String>(this.templateCacheModelMap.keySet());
			}
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Package-private; loadSchemaIntoCache builds every helper through here.
	 */
	SchemaHelper getSchemaHelper(
			TemplateMetaDataInterface aTemplateMetaData, Blob schemaJar) {
		return new SchemaHelper(schemaJar, aTemplateMetaData.getTemplateName());
	}
}

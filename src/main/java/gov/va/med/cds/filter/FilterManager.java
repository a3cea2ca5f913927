package gov.va.med.cds.filter;

import gov.va.med.cds.clinicaldata.FilterMetaDataInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exception.FilterCacheException;
import gov.va.med.cds.request.ValidationException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * 
 * This class maintains the filter cache and provides one-stop access for filter validation
 */
public class FilterManager implements FilterManagerMBeanInterface, FilterValidatorInterface
{

    private FilterCachePersistenceInterface filterCachePersistence;
    private FilterMemoryCacheInterface filterMemoryCache;
    private FilterServiceInterface filterService = null;

    private static final Log LOGGER = LogFactory.getLog(FilterManager.class);
    
    /**
     * Constructor
     * 
     * Retrieves the active filters from the filter service, persists them
     * and loads the persisted filter schemas into the memory cache.
     *  
     * @param aFilterService
     * @param aFilterCachePersistence
     * @param aFilterMemoryCache
     */
    public FilterManager(FilterServiceInterface aFilterService, FilterCachePersistenceInterface aFilterCachePersistence, FilterMemoryCacheInterface aFilterMemoryCache)
    {
        LOGGER.debug("FilterManager started...");
        
        filterService = aFilterService;
        filterCachePersistence = aFilterCachePersistence;
        filterMemoryCache = aFilterMemoryCache;

        // Constructor performs service calls; failures there are logged, and the cache is still
        // loaded from persistence.
        initialize();

    }

    private void initialize()
    {
        try
        {   // Make sure service is online before trying to update anything
            // If this throws, no filters are refreshed from the service and only previously
            // persisted schemas are loaded.
            filterService.initialize();
            // Update the filter cache with the latest copies of the filters
            persistFiltersFromService();
        }
        catch(Exception e)
        {
            // If we're not able to connect to the filter service,
            // this shouldn't prevent the system from running.
            // Entries will still exist in filter caches
            // regardless of whether or not the filter service is up.
            LOGGER.warn("Filter Service Initialization failed", e);
        }

        // copy filter schemas from persistence into the memory cache.
        filterCachePersistence.loadAllFilterSchemasIntoMemoryCache(filterMemoryCache);
    }

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.FilterValidatorInterface#validateFilterXml(java.lang.String, java.lang.String)
	 */
    @Override
    public void validateFilterXml (String filterId, String filterXml)
    {
        // check for existence of a filter schema
        Schema filterSchema = filterMemoryCache.getFilterSchema(filterId);
        // The fast path reads without locking; only misses take the lock on the memory cache.
        if(filterSchema == null)    // not found, attempt to load schema into memory from persistence.
        {
            // Re-checked under the lock so concurrent misses for the same ID don't all go to the
            // service.
            synchronized(filterMemoryCache) 
            {
            	//since we are in synchronized mode we try revisit whether the recently added one is available or not
                filterCachePersistence.loadFilterIntoMemoryCache(filterId, filterMemoryCache);
                filterSchema = filterMemoryCache.getFilterSchema(filterId);
                if(filterSchema == null) // still not in memory cache
                {
                	//last resort implementation here we try one more time retrieving and persisting from service
                	retrieveAndPersistFilterFromService(filterId);
                    filterCachePersistence.loadFilterIntoMemoryCache(filterId, filterMemoryCache);
                    filterSchema = filterMemoryCache.getFilterSchema(filterId);
                    // we tried but no way this filter is available
                    if(filterSchema == null)
                    {
                        throw new FilterCacheException(ErrorCodeEnum.UNABLE_TO_READ_FILTER_SCHEMA, new String[]{filterId});
                    }
                }
            }
        }

        // always validate, but only with a valid XSD
        try
        {
            // validate xml to schema.
            Validator filterSchemaValidator = filterSchema.newValidator();
            // do not resolve external DTDs referenced by the incoming filter xml
            filterSchemaValidator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            filterSchemaValidator.validate(new StreamSource(new StringReader(filterXml)));
        }
        catch (SAXException e)
        {
		    // Reports the root cause's message when there is one, since the outer SAX message is
		    // often a wrapper.
		    throw new ValidationException(ErrorCodeEnum.INVALID_FILTER_SCHEMA, e, filterId, ExceptionUtils.getRootCause(e) == null ? e.getMessage() : ExceptionUtils.getRootCause(e).getMessage());
        }
	    catch (IOException e)
        {
	        throw new FilterCacheException(ErrorCodeEnum.UNABLE_TO_READ_FILTER_SCHEMA, e, new String[]{filterId, e.getMessage()});
	    }
    }

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.FilterManagerMBeanInterface#reinitializeFilterMemoryCache()
	 */
    @Override
    public synchronized void reinitializeFilterMemoryCache()
    {
        // Kept so the reference can be restored if reinitialization throws; the contents cleared
        // by clearFilterMemoryCache are not restored, and the failure goes on to the caller.
        FilterMemoryCacheInterface tempCache = filterMemoryCache;
        try
        {
            clearFilterMemoryCache();
            initialize();
        }
        catch(Exception e)
        {
            filterMemoryCache = tempCache;
            throw e;
        }
    }

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.FilterManagerMBeanInterface#clearFilterMemoryCache()
	 */
    @Override
    public synchronized void clearFilterMemoryCache()
    {
        if(null != filterMemoryCache && !filterMemoryCache.isEmpty())
            filterMemoryCache.clear();
    }

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.FilterManagerMBeanInterface#resizeFilterMemoryCache(int)
	 */
    @Override
    public synchronized void resizeFilterMemoryCache(int newSize)
    {
        // Shrinking below the current threshold reloads from persistence so the cache is refilled
        // within the new size; growing only raises the limit.
        if(getFilterCacheThreshold() > newSize) 
        {
            filterMemoryCache.reSize(newSize);
            reinitializeFilterMemoryCache();
        }
        else
        {
            filterMemoryCache.reSize(newSize);
        }
    }

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.FilterManagerMBeanInterface#getNumberOfFilterSchemasLoadedIntoFilterCache()
	 */
    @Override
    public int getNumberOfFilterSchemasLoadedIntoFilterCache()
    {
        return filterMemoryCache.getNumberOfFilterSchemasLoadedIntoFilterCache();
    }

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.FilterManagerMBeanInterface#getFilterCacheThreshold()
	 */
    @Override
    public int getFilterCacheThreshold()
    {
        return filterMemoryCache.getFilterCacheThreshold();
    }

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.FilterManagerMBeanInterface#getFilterCacheFilterIds()
	 */
    @Override
    public List<String> getFilterCacheFilterIds()
    {
        // Copied so callers can't alter the cache's own collection.
        return new ArrayList<String>(filterMemoryCache.getFilterCacheFilterIds());
    }

    private void persistFiltersFromService ()
    {
        Collection<String> filterIds = null;
        
        // Refreshes every active filter for every VHIM version; one failing filter does not stop
        // the rest.
        Collection<String> vhimVersions = filterService.getVhimVersions();
        for(String vhimVersionName : vhimVersions)
        {   // get a list of filter IDs out of the
            // "ACTIVE" status category
            filterIds = filterService.getActiveFilterIds(vhimVersionName);
            if(LOGGER.isDebugEnabled())
            {
                LOGGER.debug("looping on vhim version: " + vhimVersionName);
            }
            for(String filterId : filterIds)
            {   // get the filters themselves and persist them
                if(LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("\tRetrieving and Persisting filter from service, "
                        + "filter ID: " + filterId);
                }
                retrieveAndPersistFilterFromService (filterId);
            } 
        }
    }

    private void retrieveAndPersistFilterFromService (String aFilterId)
    {
        try
        {
            // get the Filter meta-data from Filter Service
            FilterMetaDataInterface filterMetaData = filterService.getFilterMetaData(aFilterId);

            if(filterMetaData != null)
            {
                // record the date that we retrieved this filter
                filterMetaData.setDateUpdated(new Date());
    
                // persist the filter
                filterCachePersistence.persistFilterSchema(filterMetaData);
            }
        }
        catch (FilterServiceException e)
        {
              if(LOGGER.isDebugEnabled())
              {
                  LOGGER.debug("FilterServiceException in retrieveAndPersistFilterFromService, filter ID: " + aFilterId + " Exception Message: " + e.getMessage());
              }
        }
        catch (Exception e)
        {
            // log the error but don't do anything
            // else.. We don't want the service to 
            // shutdown abnormally.
            LOGGER.warn("Exception in retrieveAndPersistFilterFromService, filter ID: " + aFilterId + " Exception Message: " + e.getMessage());
        }
    }

}

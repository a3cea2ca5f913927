package gov.va.med.cds.filter;

import gov.va.med.cds.clinicaldata.EntryFilter;
import gov.va.med.cds.clinicaldata.FilterMetaData;
import gov.va.med.cds.clinicaldata.FilterMetaDataInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exception.FilterCacheException;
import gov.va.med.cds.exceptionframework.ExceptionHandler;
import gov.va.med.cds.persistence.hibernate.tfs.AbstractTfsHibernatePersistenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Oracle implementation of the {@link FilterCachePersistenceInterface}
 * using Hibernate for persistence purposes.
 * 
 */
public class HibernateOracleFilterCachePersistence
  extends AbstractTfsHibernatePersistenceManager
  implements FilterCachePersistenceInterface
{
    /**
     * Builds a named query to retrieve filter ids from the data store
     * where the status column in the data store equals ACTIVE.
     * @param aSession session with which to associate the query.
     * @return Query named query for retrieving filter information.
     */
    private Query buildFilterStatusQuery(Session aSession) 
    {
        // The status is fixed to ACTIVE, so only active filter ids are returned.
        String queryName = "FilterSchemaIdsByStatus";
        Query query = aSession.getNamedQuery(queryName);
        query.setParameter("status", "ACTIVE");
        
        return query;
    }

    /**
     * Builds a named query to retrieve filter ids from the data store 
     * where the filter id in the data store equals the filter id passed in.
     * @param aSession session with which to associate the query.
     * @return Query named query for retrieving filter information.
     */
    private Query buildFilterIdQuery(Session aSession,
                                     String aFilterId)
    {
        String queryName = "FilterSchemaId";
        Query query = aSession.getNamedQuery(queryName);
        query.setParameter("filterId", aFilterId);

        return query;
    }
    
  public List<String> getFilterIdentifiers()
  {
      // The current session must already be bound to a transaction. No method here begins or
      // commits one.
      Session session = sessionFactory.getCurrentSession();
      List<String> filterIdentifiers = null;
    try {
      Query query = buildFilterStatusQuery(session);
      filterIdentifiers = query.list();
    }
    catch (Exception exception) {
      // Any failure is handed to the handler. If the handler returns, the method returns null
      // rather than an empty list.
      ExceptionHandler.handleException(exception, null, null, null);
    }
    
    return filterIdentifiers;
  }

    /** 
     * Replaces the filters stored in the persistence mechanism
     * to match the filters passed in.  Implementations should be
     * atomic with regards to the data store.
     * @param filterMetaDatas Collection of FilterMetaDataInterface objects
     * containing information about ALL available filters.
     * @throws FilterCacheException if there is a problem saving
     * the data to the filter domain tables which cannot be recovered from.
     */
    public void replaceFilterPersistence(Collection<FilterMetaDataInterface> filterMetaDatas)
    {
        // The deletes and the inserts run in the caller's session, so the replacement is only
        // atomic if the surrounding transaction covers the whole call.
        Session session = sessionFactory.getCurrentSession();
        
        // Delete everything in the filter domain tables.
        deleteAllFilterSchemaTableEntries(session);
        
        // Persist the domain tables objects.
        for (FilterMetaDataInterface filterMetaData : filterMetaDatas) {
          // Persisting starts only after every existing filter has been deleted. A failure partway
          // through leaves rollback to the surrounding transaction.
          persistFilterSchema(filterMetaData, session);
        }
    }
    
    /**
     * Delete all filter schema records from the data store.
     * @param aSession session in which to delete.
     * @throws FilterCacheException if there is any Hibernate problem.
     */
    private void deleteAllFilterSchemaTableEntries(Session aSession)
        throws FilterCacheException
    {
        try {
            // Delete all filter schemas from the filter domain tables
            List <FilterMetaData> filters = 
                aSession.createCriteria(FilterMetaData.class).list();
            // Rows are deleted one entity at a time through the session rather than by a bulk
            // statement.
            for (FilterMetaData filterMetaData : filters) {
              aSession.delete(filterMetaData);
            }
        }
        catch (HibernateException e) {
            throw new FilterCacheException(
                ErrorCodeEnum.ERROR_DELETING_FILTER_DOMAIN_TABLES,
                e,
                new String[] {
                    e.getMessage()
                });
        }
    }

    /**
     * Persist the filter meta data passed in.
     * @param filterMetaData filter meta data to persist
     * @param aSession session in which to associate the persisted schema
     */
    private void persistFilterSchema(
      FilterMetaDataInterface filterMetaData,
        Session aSession)
        throws FilterCacheException
    {
        try {
            // Version wrappers and entry filters are made persistent before the filter itself, so
            // the saved filter refers to records that already exist.
            persistifyVhimVersions(aSession, filterMetaData.getVhimVersionWrappers());
            persistifyEntryFilters(aSession, filterMetaData.getEntryFilters());
            persistifyFilter(aSession, filterMetaData);
        }
        catch (NullPointerException e) {
          // A null part of the metadata, such as a missing entry filter set, is reported with the
          // same error code as a Hibernate failure.
          throw new FilterCacheException(
              ErrorCodeEnum.CANNOT_SAVE_FILTER_SCHEMA,
              e,
              new String[] {
                filterMetaData.getFilterId(),
                e.getMessage()
              });
        }
        catch (HibernateException e) {
            throw new FilterCacheException(
                ErrorCodeEnum.CANNOT_SAVE_FILTER_SCHEMA,
                e,
                new String[] {
                    filterMetaData.getFilterId(),
                    e.getMessage()
                });
        }
    }
    
    /**
     * Locates EntryFilters in the database.  Any EntryFilter already present
     * in the database replaces the one passed in within the set.
     * 
     * @param aSession session in which to associate the entryFilters
     * @param entryFilters domain filters wrapper.
     */
    private void persistifyEntryFilters(
        Session aSession,
        Set<EntryFilter> entryFilters)
    {
        // Iterate through each domainFilter wrapper in the entryFilter
        // passed in.
        // NOTE: This can likely be optimized to reduce the number 
        // of queries, but it will do for data of this size.
        EntryFilter[] entryFilters_array = 
            entryFilters.toArray(new EntryFilter[0]);
        EntryFilter queryResult = null;
        
        // The loop runs over an array copy because the body removes elements from the set and adds
        // others. Changing a set while iterating over it directly would throw
        // ConcurrentModificationException.
        for ( EntryFilter entryFilter: entryFilters_array ) {
            // Persistify the domain point wrapper so the entry filter
            // query can use the actual record which looks up or persists 
            // the domain point wrapper (i.e. has an id) as a foreign key.
            entryFilter.setDomainEntryPointWrapper(
                persistifyDomainEntryPoint(
                    aSession,
                    entryFilter.getDomainEntryPointWrapper() ) );

            // Run a query to see if the entry filter passed in is
            // in the persistence mechanism.
            Query query;
            // A null xpath needs its own query, because comparing a column to a null parameter
            // never matches.
            if (entryFilter.getXpath() != null) {
              query = aSession.getNamedQuery("EntryFilterDomainXpath")
                .setParameter("xpath", entryFilter.getXpath())
                .setParameter("depw", entryFilter.getDomainEntryPointWrapper());
            }
            else {
              query = aSession
                .getNamedQuery("EntryFilterDomainNullXpath")
                .setParameter("depw", entryFilter.getDomainEntryPointWrapper());
            }
            // uniqueResult throws a HibernateException when more than one row matches.
            // persistFilterSchema turns that into a FilterCacheException.
            queryResult = (EntryFilter) query.uniqueResult();

            // If we had results, replace the one passed in with the result.
            if (queryResult != null) {
                // The stored record replaces the passed-in instance, so the filter points at the
                // existing row instead of inserting a duplicate.
                entryFilters.remove(entryFilter);
                entryFilters.add(queryResult);
            }
        }
    }

    /**
     * Saves the filter meta data in the filters table.
     * @param aSession session in which to persist the filter.
     * @param aFilterMetaData filter meta data object.
     */
    private void persistifyFilter(
        Session aSession,
        FilterMetaDataInterface aFilterMetaData)
    {
        // Check whether a filter to be persisted
        // already has an entry in the db.  In that case, remove what's
        // in the DB before persisting the database.
        FilterMetaData queryResult = null;
        
        // Run a query to see if the filter passed in is
        // in the persistence mechanism.
        Query query = aSession
            .getNamedQuery("FilterSchemaId")
            .setParameter("filterId", aFilterMetaData.getFilterId());

        queryResult = (FilterMetaData) query.uniqueResult();

        // If we had results, remove the one returned.
        if (queryResult != null) {
          aSession.delete(queryResult);
        }

        // Insert the new filter information.
        aSession.flush();
        // The flush above sends the delete to the database before this insert. Without it,
        // Hibernate runs deletes after inserts at flush time, and the new row could clash with the
        // old one for the same filter id.
        aSession.save(aFilterMetaData);
    }
    
    // Avoid code duplication for methods invoked during the maintenance job hitting the FilterCachePersistence: 
    public void persistFilterSchema(FilterMetaDataInterface aFilterMetaData)
      throws FilterCacheException
    {
        // Uses the caller's current session and transaction, as replaceFilterPersistence does.
        Session session = sessionFactory.getCurrentSession();
        persistFilterSchema(aFilterMetaData, session);
    }

    /**
     * Loads the filter meta data from the persistence mechanism given the filterId passed in
     * 
     * @param aFilterId the filterId associated with the data to be loaded into the memory cache.
     * @param aSession Hibernate session
     * 
     * @return the FilterMetaData for the filterId, or null if none was found
     *         or loading failed.
     */
    private FilterMetaData loadFilterFromPersistence(Session aSession,
                                                     String aFilterId)
    {
        FilterMetaData queryResults = null;
        try {
            // The exception thrown for a null id is caught just below and passed to the handler,
            // so a null id yields null when the handler returns.
            if (aFilterId == null)
            {
              String[] errorSubstitutions = {
                aFilterId, 
                "aFilterId cannot be null"
              };
              
              throw new FilterCacheException(
                  ErrorCodeEnum.CANNOT_LOAD_FILTER_SCHEMA_FROM_PERSISTENCE,
                  errorSubstitutions);
            }
            Query query = buildFilterIdQuery(aSession, aFilterId);
            queryResults = (FilterMetaData)query.uniqueResult();
        }
        catch (Exception exception) {
            // Failures here, including a non-unique result, are not rethrown by this method
            // itself.
            ExceptionHandler.handleException(exception, null, null, null);
        }
        
        return queryResults;    
    }

    /**
     * Extract the filter meta data and its components from the persistence mechanism.
     * 
     * @param aSession Hibernate session
     * 
     * @return List of FilterMetaData containing all of the information in the persistence
     */
    private List<FilterMetaData> loadFiltersFromPersistence(Session aSession)
    {
      List<FilterMetaData> filterMetaDatas = new ArrayList<FilterMetaData>();
      List<String> filterIds = null;
        try {
            Query query = buildFilterStatusQuery(aSession);
            filterIds = query.list();
            // Ids whose record cannot be loaded are skipped, so the result can hold fewer entries
            // than there are active ids.
            filterMetaDatas = new ArrayList<FilterMetaData>(filterIds.size());
            
            for ( String filterId : filterIds ) {
              FilterMetaData filter = loadFilterFromPersistence(aSession, filterId);
              
              if ( filter != null ) {
                filterMetaDatas.add(filter);
              }
            }
        }
        catch (Exception exception) {
            ExceptionHandler.handleException(exception, null, null, null);
        }
        
        return filterMetaDatas;
    }
    
    /**
     * @see FilterCachePersistenceInterface#loadAllFilterSchemasIntoMemoryCache(FilterMemoryCacheInterface)
     */
    private void loadFilterMemoryCacheFromPersistence(FilterMemoryCacheInterface aFilterMemoryCache,
                                                      String aFilterId,
                                                      Session aSession)
    {
        // Do not try to initialize the memory cache if it hasn't been 
        // created.
        if (aFilterMemoryCache == null) {
            // A null cache is rejected before any query runs.
            throw new FilterCacheException(
                ErrorCodeEnum.FILTER_MEMORY_CACHE_IS_NOT_PROVIDED,
                new String[] {
                    "The filterMemoryCache passed in is null."
                });
        }
        
        try {
            // A null id loads every active filter. A non-null id is looked up by id alone, with no
            // status condition.
            if (aFilterId == null) {
              List<FilterMetaData> hibernateQueryResults = 
                loadFiltersFromPersistence(aSession);
              
              for (FilterMetaData filterMetaData : hibernateQueryResults) {

                // Load data into each filter that was returned.
                aFilterMemoryCache.loadFilterMetaDataIntoMemoryCache(
                  filterMetaData.getFilterId(),
                  filterMetaData);
              }
            }
            else {
              FilterMetaData filterMetaData = loadFilterFromPersistence(aSession, aFilterId);
              if (filterMetaData != null) {
                // Load data into filter.
                aFilterMemoryCache.loadFilterMetaDataIntoMemoryCache(
                  aFilterId,
                  filterMetaData);
              }
            }
        }
        catch (HibernateException e) {
          // Only Hibernate exceptions that escape the loaders reach this point. The loaders send
          // their own failures to the handler.
          throw new FilterCacheException(
              ErrorCodeEnum.CANNOT_LOAD_FILTER_SCHEMA_FROM_PERSISTENCE,
              e,
              new String[] {
                  aFilterId,
                  e.getMessage()
              }); 
        }
    }

    public void loadAllFilterSchemasIntoMemoryCache(FilterMemoryCacheInterface filterMemoryCache)
    {
      Session session = sessionFactory.getCurrentSession();
      // Passing a null id selects the load-all path.
      loadFilterMemoryCacheFromPersistence(filterMemoryCache, null, session);
    }
 
    public void loadFilterIntoMemoryCache(String filterId, FilterMemoryCacheInterface filterMemoryCache)
    {
      Session session = sessionFactory.getCurrentSession();
      loadFilterMemoryCacheFromPersistence(filterMemoryCache, filterId, session);
    }

    public void removeFilterSchema(String aFilterId)
    {
        Session session = sessionFactory.getCurrentSession();
        FilterMetaData filter = null;
        
        try {
          // An id with no stored record is ignored.
          filter = (FilterMetaData) this.buildFilterIdQuery(session, aFilterId).uniqueResult();
          if (filter != null) {
            session.delete(filter);
          }
        }
        catch (HibernateException e) {
            throw new FilterCacheException(
              ErrorCodeEnum.CANNOT_DELETE_FILTER,
              e,
              new String[] {
                aFilterId,
                e.getMessage()
              });
        }

    }
}

package gov.va.med.cds.template;

import gov.va.med.cds.clinicaldata.TemplateMetaData;
import gov.va.med.cds.clinicaldata.TemplateMetaDataInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exceptionframework.ExceptionHandler;
import gov.va.med.cds.persistence.hibernate.tfs.AbstractTfsHibernatePersistenceManager;
import gov.va.med.cds.request.ValidationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Implements TemplateCachePersistenceInterface using the Hibernate persistence framework.
 *
 */
public class HibernateOracleTemplateCachePersistence
	extends AbstractTfsHibernatePersistenceManager 
	implements TemplateCachePersistenceInterface {

	/** 
	 * @see gov.va.med.cds.template.TemplateCachePersistenceInterface#loadAllTemplatesIntoCache(gov.va.med.cds.template.TemplateCacheInterface)
	 * @param aTemplateCache
	 * @throws TemplateCacheException
	 */
	@Override
	public final void loadAllTemplatesIntoCache (TemplateCacheInterface  aTemplateCache)
			throws TemplateCacheException {
		// Uses the session bound to the current context, so the caller must already have a
		// transaction open. A null id means every active template.
		Session session = this.sessionFactory.getCurrentSession();
		loadTemplateCacheFromPersistence(aTemplateCache, null, session);
	}
 
	/** 
	 * @see gov.va.med.cds.template.TemplateCachePersistenceInterface#loadTemplateIntoCache(gov.va.med.cds.template.TemplateCacheInterface, java.lang.String)
	 * @param aTemplateCache
	 * @param aTemplateId
	 * @throws TemplateCacheException
	 */
	@Override
	public final void loadTemplateIntoCache (TemplateCacheInterface aTemplateCache, String aTemplateId)
			throws TemplateCacheException {
		// Same path as the full load, limited to the one id; an id with no stored row adds
		// nothing.
		Session session = this.sessionFactory.getCurrentSession();
		loadTemplateCacheFromPersistence(aTemplateCache, aTemplateId, session);
	}

	/**
	 * Return a list of templateMetaData objects.
	 * @see #loadTemplateFromPersistence(Session, String)
	 * @param aSession with an open transaction to Hibernate
	 * @return the list of loaded {@link TemplateMetaData}.
	 */
	private List<TemplateMetaData> loadTemplatesFromPersistence(Session aSession) {
		// A failure in the query or in any single lookup is handed to ExceptionHandler, and
		// whatever list was built up to then is returned.
		List<String> templateIds = null;
		List<TemplateMetaData> templateMetaDatas = new ArrayList<TemplateMetaData>();
		try {
			// Execute the Hibernate query.
			Query query = buildTemplateStatusQuery(aSession);
			templateIds = query.list();
			for (String templateId : templateIds) {
				// An entry is null when that id could not be loaded.
				templateMetaDatas.add(loadTemplateFromPersistence(aSession, templateId)); 
			}
		} catch (Exception exception) {
			ExceptionHandler.handleException(exception, null, null, null);
		} 
	    return templateMetaDatas;
	}

	/**
	 * Return the query which selects templateMetaData objects with an active status.
	 * @param aSession with an open transaction to Hibernate
	 * @return query which selects templateMetaData objects by status.
	 */
	private Query buildTemplateStatusQuery(Session aSession) {
		String queryName = "TemplateSchemaIdsByStatus";
		Query query = aSession.getNamedQuery(queryName);
		// Only templates whose status is exactly ACTIVE are listed; the named query must declare a
		// status parameter.
		query.setParameter("status", "ACTIVE");
		return query;
	}

	/**
	 * Return the query which selects the templateMetaData object with the given template ID.
	 * @param aSession with an open transaction to Hibernate
	 * @param aTemplateId the template ID to select
	 * @return query which selects a templateMetaData object by template ID.
	 */
	private Query buildTemplateIdQuery(Session aSession, String aTemplateId) {
		String queryName = "TemplateSchemaId";
		Query query = aSession.getNamedQuery(queryName);
		// The named query must declare a templateId parameter.
		query.setParameter("templateId", aTemplateId);
		return query;
	}

	/** 
	 * 
	 * This method creates a persisted TemplateCache entry based on the in-memory TemplateCache.
	 * If an entry already exists in persistence, this method replaces the entry. This
	 * method also persists the related DomainEntryPoint and VhimVersion entries.
	 * 
	 * Note that the in-memory TemplateCache does NOT represent the entire templateCache;
	 * it represents only one TemplateCache entry; at most, the TemplateCache entry will
	 * include domainEntryPoint and VhimVersion objects related to ONE TemplateCache entry.
	 * 
	 * @param aTemplateMetaData
	 * @throws TemplateCacheException
	 */
	@Override
	public final void saveTemplateMetaDataToPersistence(TemplateMetaDataInterface aTemplateMetaData)
			throws TemplateCacheException {
		Session session = this.sessionFactory.getCurrentSession();
		try {
			// Writes into the caller's current session; a HibernateException from any of the three
			// writes becomes CANNOT_SAVE_TEMPLATE with the template id.
			persistifyVhimVersions(session, aTemplateMetaData.getVhimVersionWrappers());
			persistifyDomainEntryPoints(session,aTemplateMetaData.getDomainEntryPointWrappers());
			persistifyTemplate(session, aTemplateMetaData);
		} catch (HibernateException e) {
			throw new TemplateCacheException(ErrorCodeEnum.CANNOT_SAVE_TEMPLATE, e, aTemplateMetaData.getTemplateId(), e.getMessage());
		} 
		
		
	}


	/**
	 * Replaces any stored row with the same template id: delete the old one, flush, then save the
	 * given object.
	 */
	private void persistifyTemplate(Session aSession, TemplateMetaDataInterface aTemplateMetaData) {
		TemplateMetaData queryResult = null;
		Query query = aSession.getNamedQuery("TemplateSchemaId").setParameter("templateId", aTemplateMetaData.getTemplateId());
        queryResult = (TemplateMetaData) query.uniqueResult();
        if (queryResult != null)  {
        	aSession.delete(queryResult); 
        }
        // Hibernate runs inserts before deletes within one flush, so flushing here makes the
        // delete reach the database before the new row is inserted for the same id.
        aSession.flush();
		aSession.save(aTemplateMetaData);
	}

	private final void loadTemplateCacheFromPersistence (TemplateCacheInterface  aTemplateCache, String aTemplateId, Session aSession)
		throws TemplateCacheException {
		// A null cache is rejected before any query runs.
		if (aTemplateCache == null) {
			throw new TemplateCacheException(ErrorCodeEnum.CANNOT_LOAD_TEMPLATE_CACHE, "Template cache passed in is null.");
		}
		try {
			// Load the template cache metadata from the Hibernate persistence area.
			if (aTemplateId == null) {
				List<TemplateMetaData> hibernateQueryResults = loadTemplatesFromPersistence(aSession);
				for (TemplateMetaData templateMetaData : hibernateQueryResults) {
					// Ids that could not be loaded come back as null entries and are skipped.
					if (templateMetaData != null) {
						loadTemplateCache(aTemplateCache, templateMetaData);
					}
				}
			} else {
				TemplateMetaData templateMetaData = loadTemplateFromPersistence(aSession, aTemplateId);
				// A missing row or a failed lookup comes back as null and leaves the cache
				// unchanged.
				if (templateMetaData != null) {
					loadTemplateCache(aTemplateCache, templateMetaData);	
				}
			}
		} catch (HibernateException e) {
			// Hibernate, schema reading and validation failures are all reported as
			// CANNOT_LOAD_TEMPLATE_CACHE.
			throw new TemplateCacheException(ErrorCodeEnum.CANNOT_LOAD_TEMPLATE_CACHE, e, e.getMessage());
		} catch (IOException e) {
			throw new TemplateCacheException(ErrorCodeEnum.CANNOT_LOAD_TEMPLATE_CACHE, e, e.getMessage());
		} catch (ValidationException e) {
			throw new TemplateCacheException(ErrorCodeEnum.CANNOT_LOAD_TEMPLATE_CACHE, e, e.getMessage());
		} 
	}

	/**
	 * Return the templateMetaData object with the given template ID, or null if it cannot be loaded.
	 * @param aSession with an open transaction to Hibernate
	 * @param aTemplateId the template ID to load
	 * @return the loaded templateMetaData object.
	 */
	private TemplateMetaData loadTemplateFromPersistence(Session aSession, String aTemplateId) {
		// Returns null when the id is null, has no row, or the query fails; the failure goes to
		// ExceptionHandler, not to the caller.
		TemplateMetaData queryResults = null;
		try {
			if (aTemplateId == null) {
				throw new TemplateCacheException(ErrorCodeEnum.CANNOT_LOAD_TEMPLATE_METADATA, aTemplateId, "aTemplateId cannot be null");
			} 
			// Execute the Hibernate query.
			Query query = buildTemplateIdQuery(aSession, aTemplateId);
			// More than one row for the id makes uniqueResult throw, which also ends in the catch
			// below with null.
			queryResults = (TemplateMetaData)query.uniqueResult();
		} catch (Exception exception) {
			ExceptionHandler.handleException(exception, null, null, null);
		} 
	    return queryResults;
	}

	private void loadTemplateCache(
			TemplateCacheInterface aTemplateCache,
			TemplateMetaData aTemplateMetaData) throws IOException {

		aTemplateCache.loadSchemaIntoCache(aTemplateMetaData);
	}

}

/*
 * Runs the shared read path for Hibernate-backed persistence managers. Injected rules decide
 * whether a manager applies to a filter. A query strategy is then looked up from the filter's
 * template ID, query name and domain entry point, its work items run on the query work manager,
 * and its model assembler builds the result document. Subclasses supply only createQueryWork. When
 * no strategy matches, an exclusion list picked by managerIdentifier decides between an empty
 * clinical document and an error. Collaborators arrive through setters and are read during each
 * call, so they must be set before reads begin.
 */
package gov.va.med.cds.persistence.hibernate;

import commonj.work.WorkItem;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.clinicaldata.vhim400.ClinicalDataResponse400;
import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.PersistenceException;
import gov.va.med.cds.persistence.QueryStrategyInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;
import gov.va.med.cds.persistence.ReadPersistenceManagerInterface;
import gov.va.med.cds.rules.BooleanRuleInterface;
import gov.va.med.cds.template.TemplateHelperInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;
import gov.va.med.cds.transaction.WorkManagerInterface;
import gov.va.med.cds.util.TimeoutUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * This abstract <code>HibernatePersistenceManager</code> implements common items required by persistence
 * managers that use Hibernate to query the DSS
 */
public abstract class AbstractReadHibernatePersistenceManager 
	extends AbstractHibernatePersistenceManager
	implements ReadPersistenceManagerInterface {	
	
	protected static final Log LOGGER = LogFactory
			.getLog(AbstractReadHibernatePersistenceManager.class);
  /**
   * Substring looked for in managerIdentifier; when present, the HDR exclusion list is used
   * instead of the VistA one.
   */
  private static final String HDR = "HDRII-R";

	TemplateHelperInterface templateHelper;
	private List<BooleanRuleInterface> rules;
	/**
	 * Keys take the form "templateId-queryName-domainEntryPoint" or "templateId-domainEntryPoint",
	 * matching the two lookups in getQueryStrategyFromMap.
	 */
	protected Map<String, QueryStrategyInterface> templateQueryStrategyMap;
	protected WorkManagerInterface queryThreadWorkManager;
	/**
	 * Passed to TimeoutUtil, whose result is treated as seconds when waiting for query work.
	 */
	protected Map<String, String> templateTimeoutMap = null;
	protected Class<?> pointInTimeUserType;
	/**
	 * Compared with each identifier's assigning facility to pick the identity reported in errors,
	 * and also handed to the query work.
	 */
	protected String siteIdentifier = null;
	/**
	 * Entries use the "templateId-domainEntryPoint" form; a listed key with no query strategy
	 * yields an empty document rather than an error.
	 */
	protected List<String>	vistaExcludedTemplateIdsList;
	protected List<String>	hdrExcludedTemplateIdsList;
  /**
   * Builds the empty clinical document returned for excluded templates.
   */
  protected ClinicalDataResponse400  defaultCDSResponse;

	/**
	 * Loops through the configured rules to determine if the persistence
	 * manager is applicable. Any matching rule will make the persistence manager
	 * applicable. If no rules are matched , the persistence manager is not applicable.
	 */
	public boolean isApplicable(EntryFilterInterface entryFilter, List<PersonIdentifierInterface> personIdentifiers) throws PersistenceException {
		// Starting at false means an empty rule list leaves the manager inapplicable; the loop
		// stops at the first rule that evaluates true.
		boolean isApplicable = false;
		DomainEntryPoint domainEntryPoint = DomainEntryPoint.valueOf(entryFilter.getDomainEntryPoint());
		for (BooleanRuleInterface r : rules) {
			isApplicable = r.evaluate(domainEntryPoint); 
			if (isApplicable == true) {
				break;
			}
		}
		return isApplicable;
	}
	
	/**
	 * Return the query strategy for the template ID and domain entry point.
	 */
	protected QueryStrategyInterface getQueryStrategyFromMap(EntryFilterInterface entryFilter) {
		// The most specific key is tried first, e.g. template "TplA", query "QryB" and entry point
		// "EpC" give "TplA-QryB-EpC".
		QueryStrategyInterface qs = templateQueryStrategyMap.get(String.format("%s-%s-%s",entryFilter.getTemplateId(),entryFilter.getQueryName(), entryFilter.getDomainEntryPoint()));
		if (qs == null) {
			// Falls back to the key without the query name, "TplA-EpC" in the same example; null
			// is returned if neither key exists.
			qs = templateQueryStrategyMap.get(String.format("%s-%s",entryFilter.getTemplateId(), entryFilter.getDomainEntryPoint()));
		}
		return qs;
	}

	/**
	 * Performs read on the clinical data source using query strategies and returns a clinical document object
	 * having as it's top level element an instance of <code>ClinicalDocument</code>.
	 */
	public Document performReadOnClinicalData(EntryFilterInterface entryFilter, List<PersonIdentifierInterface> personIdentifiers, String applicationName) throws PersistenceException {
		Document result = null;
    String personIdentity = null;
    // The first identifier whose assigning facility equals siteIdentifier supplies personIdentity,
    // which is used only in exception details; it stays null if there is no match.
    if (personIdentifiers != null && siteIdentifier != null) {
			for(PersonIdentifierInterface personIdentifier : personIdentifiers) {
				if(personIdentifier.getAssigningFacility().equals(siteIdentifier)) {
					personIdentity = personIdentifier.getIdentity();
					break;
				}
			}			
		}
		try {
			QueryStrategyInterface queryStrategy = getQueryStrategyFromMap(entryFilter);
			if (queryStrategy != null) {
				// The work items are filled by executeQueryWork, which must complete without
				// throwing before the assembler reads them.
				List<QueryWorkInterface> queryWork = createQueryWork(queryStrategy, entryFilter, personIdentifiers, pointInTimeUserType, siteIdentifier, marshallerUnmarshaller);		
				executeQueryWork(queryWork,entryFilter, personIdentity, applicationName);
				ModelAssemblerInterface modelAssembler = queryStrategy.getModelAssembler();
				result = modelAssembler.assembleModel(entryFilter,queryWork);
			} else {
        // With no strategy, the manager's identifier picks which exclusion list decides between an
        // empty document and a READ_QUERY_STRATEGY_NULL_FAILURE.
        if(managerIdentifier.contains(HDR)) {
          result = chkExcludedTemplateIdsList(hdrExcludedTemplateIdsList,entryFilter,result);
        } else {
          result = chkExcludedTemplateIdsList(vistaExcludedTemplateIdsList,entryFilter,result);
        }
			}
		} catch (PersistenceException pe) {
			// PersistenceExceptions, such as timeouts or a missing strategy, are rethrown
			// unchanged so their error codes survive.
			throw pe;
		} 
		catch (Exception e) {
			
			String msg = e.getMessage();
			if(e.getCause() != null){
				// Appends the cause's message, e.g. "wrapper msg: cause msg", so the reported text
				// carries the underlying reason.
				msg = String.format("%s%s%s",e.getMessage(),": ",e.getCause().getMessage());
			}
			throw new PersistenceException(ErrorCodeEnum.READ_REQUEST_DATA_SOURCE_FAILURE,
				       		siteIdentifier,
                personIdentity,
				       		entryFilter.getDomainEntryPoint(),
				       		managerIdentifier,
                msg);			
		}
		return result;
	}
	   /**
	    * Throws READ_QUERY_STRATEGY_NULL_FAILURE unless "templateId-domainEntryPoint" appears in
	    * the given list; otherwise returns a fresh empty clinical document for the filter's
	    * template and request ID, ignoring the incoming result.
	    */
	   protected Document chkExcludedTemplateIdsList(List<String>	excludedTemplateIdsList,EntryFilterInterface entryFilter, Document result){
  		if(!excludedTemplateIdsList.contains(String.format("%s-%s",entryFilter.getTemplateId(),entryFilter.getDomainEntryPoint()))){
         throw new PersistenceException(ErrorCodeEnum.READ_QUERY_STRATEGY_NULL_FAILURE, entryFilter.getTemplateId(),entryFilter.getDomainEntryPoint());
  		}
  		result = defaultCDSResponse.buildEmptyClinicalDocument(entryFilter.getTemplateId(), entryFilter.getRequestId());
      return result;
  	}

	/**
	 * Create a list of work items to be executed on the query threads. Make sure to encapsulate exceptions in the
	 * work items to allow available exceptions to be processed. Otherwise, if the work manager processes any WorkItem that
	 * throws an exception, all exceptions will be thrown and processing will terminate
	 * @param queryStrategy
	 * @param entryFilter
	 * @param personIdentifiers
	 * @param pointInTimeUserType
	 * @param siteId
	 * @param marshallerUnmarshaller
	 * @return A list of work items that can be executed on a <code>QueryThread</code>
	 * @throws PersistenceException
	 */
	protected abstract List<QueryWorkInterface> createQueryWork(QueryStrategyInterface queryStrategy,EntryFilterInterface entryFilter, List<PersonIdentifierInterface> personIdentifiers, Class<?> pointInTimeUserType, String siteId, JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller) throws PersistenceException;

	/**
	 * Schedules every work item, waits for them up to the template's timeout, releases them all,
	 * and then raises the first recorded item exception; a null or empty list does nothing.
	 */
	protected void executeQueryWork(List<QueryWorkInterface> queryWork,EntryFilterInterface entryFilter, String personIdentity, String applicationName) throws Exception {
		List<WorkItem> work = new ArrayList<WorkItem> ();
		if (queryWork!= null && queryWork.size()  > 0) {
			for(QueryWorkInterface w : queryWork) {
				try {
					// A scheduling failure is stored on the item instead of thrown, so the
					// remaining items still get scheduled; the failed item is left out of the wait
					// list, but its exception is raised by the final loop.
					work.add(queryThreadWorkManager.schedule(w));
				} catch (Exception e) {
					w.addException(e, applicationName);
				}
			}
			try {
				// Converts seconds to milliseconds, e.g. a configured 30 becomes 30000 for
				// waitForAll.
				long timeout = TimeoutUtil.processTimeout(templateTimeoutMap,entryFilter,applicationName)*1000;
				boolean allWorkFinished = queryThreadWorkManager.waitForAll(work, timeout);
	            // A false return means some items were still running when the wait ended, which is
	            // reported as a data-source timeout.
	            if(!allWorkFinished) {
	            	throw new PersistenceException(ErrorCodeEnum.READ_REQUEST_DATA_SOURCE_TIMEOUT,
	 				       		siteIdentifier,
	 				       		personIdentity,
	 				       		entryFilter.getDomainEntryPoint(),
	 				       		managerIdentifier,": The query timed out with timeout value of: "+timeout+" milliseconds");
	            }
			} catch (Exception e) {
				// This catch also receives the timeout PersistenceException thrown just above; it
				// is logged and rethrown as it is.
				LOGGER.error("Timeout Exception while querying for: "+entryFilter.getDomainEntryPoint());
				throw e;
			} finally {
				// Runs on success, timeout or error, so every item is released before any
				// exception leaves this method.
				for (QueryWorkInterface qw : queryWork) {	
				    qw.release();
			    }
			}
			// Only the first exception of the first failing item is reported, and that happens
			// after release; later failures are not reported.
			for (QueryWorkInterface w : queryWork) {
				if (w.getExceptions().size() > 0) {					
					Exception ex = w.getExceptions().get(0);					
					// Uses the deepest cause's message when one exists, otherwise the exception's
					// own message.
					String rootCauseMessage = (ExceptionUtils.getRootCause(ex) == null ? ex.getMessage() : ExceptionUtils.getRootCause(ex).getMessage());
		        	throw new PersistenceException(ErrorCodeEnum.READ_REQUEST_DATA_SOURCE_FAILURE, ex,													     
					       		siteIdentifier,
					       		personIdentity,
					       		entryFilter.getDomainEntryPoint(),
					       		managerIdentifier,
					       		String.format("%s%s%s",ErrorCodeEnum.READ_REQUEST_DATA_SOURCE_FAILURE.name(), ": ", rootCauseMessage));			        	
		        }
			}
		}

	}
	
	public void setRules(List<BooleanRuleInterface> rules) {
		this.rules = rules;
	}

	public void setTemplateQueryStrategyMap(
			Map<String, QueryStrategyInterface> templateQueryStrategyMap) {
		this.templateQueryStrategyMap = templateQueryStrategyMap;
	}

	public void setQueryThreadWorkManager(WorkManagerInterface queryThreadWorkManager) {
		this.queryThreadWorkManager = queryThreadWorkManager;
	}
	
	public void setPointInTimeUserType(Class<?> pointInTimeUserType)
			throws ClassNotFoundException {
		this.pointInTimeUserType = pointInTimeUserType;
	}

	public void setSiteIdentifier(String siteIdentifier) {
		this.siteIdentifier = siteIdentifier;
	}
	
	public String getSiteIdentifier() {
		return this.siteIdentifier;
	}
	
	public void setTemplateTimeoutMap(Map<String, String> templateTimeoutMap) {
		this.templateTimeoutMap = templateTimeoutMap;
	}
	
  public void setVistaExcludedTemplateIdsList(List<String> vistaExcludedTemplateIdsList) {
    this.vistaExcludedTemplateIdsList = vistaExcludedTemplateIdsList;
  }

  public void setHdrExcludedTemplateIdsList(List<String> hdrExcludedTemplateIdsList) {
    this.hdrExcludedTemplateIdsList = hdrExcludedTemplateIdsList;
  }

  public void setDefaultCDSResponse(ClinicalDataResponse400 defaultCDSResponse) {
    this.defaultCDSResponse = defaultCDSResponse;
  }
	
}

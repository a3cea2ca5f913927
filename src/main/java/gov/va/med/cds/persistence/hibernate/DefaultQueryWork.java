/*
 * Runs one Hibernate named query for a filter and a set of person identifiers, marshals each
 * returned row to XML and collects the elements under a "results" element. run() calls
 * prepareQuery, which extracts filter parameters, picks a query name from the builder (falling
 * back to the template's ".default" query, with a ".samlToken" suffix on cache-dialect sessions)
 * and binds the parameters; run() then applies any per-template timeout and executes the query.
 * run() never rethrows a failure: each one is logged and appended to the exceptions list, which
 * callers read through getExceptions() alongside getResults(). release() closes the shared
 * session, so it belongs after run().
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exceptionframework.ExceptionHandler;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;
import gov.va.med.cds.util.PerformanceLog;
import gov.va.med.cds.util.TimeoutUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class DefaultQueryWork implements QueryWorkInterface {
	protected static final Log LOGGER = LogFactory.getLog(DefaultQueryWork.class);
	protected Session session;
	/**
	 * Gets one child element per row returned by run(); it starts empty, so getResults() returns
	 * an empty element when no query ran or nothing matched.
	 */
	protected Element results = DocumentHelper.createElement("results");
	protected EntryFilterInterface entryFilter;
	protected List<String> personIdentifiers;
	protected QueryAssociationInterface queryAssociation;
	/**
	 * Failures recorded from run(), isCacheSession and release(); addException logs each one
	 * before storing it.
	 */
	private List<Exception> exceptions = new ArrayList<Exception>();
	protected Class<?> pointInTimeUserType;
	protected String applicationName;
	protected String siteId;
	/**
	 * Null unless the full constructor or the setter supplies it; while null, run() sets no query
	 * timeout.
	 */
	private Map<String, String> templateTimeoutMap = null;

	private QueryNameBuilderInterface queryNameBuilder = null;
	private FilterParameterExtractorInterface filterParameterExtractor = null;
	/**
	 * Keyed by parameter name; a "pids" entry, if present, transforms the person identifiers
	 * before they are bound.
	 */
	private Map<String, QueryParameterTransformerInterface> parameterTransformerMap = null;
	protected QueryParameterBinderInterface queryParameterBinder = null;
	protected static PerformanceLog performanceLog = PerformanceLog.getInstance();
	protected JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller;

	/**
	 * Delegates with no timeout map and no marshaller, so setMarshallerUnmarshaller must be called
	 * before run() returns any rows.
	 */
	public DefaultQueryWork(Session session, QueryAssociationInterface queryAssociation,
			EntryFilterInterface entryFilter, QueryNameBuilderInterface queryNameBuilder,
			FilterParameterExtractorInterface filterParameterExtractor,
			Map<String, QueryParameterTransformerInterface> parameterTransformerMap,
			QueryParameterBinderInterface queryParameterBinder, List<String> personIdentifiers,
			Class<?> pointInTimeUserType, String applicationName, String siteId) {
		this(session, queryAssociation, entryFilter, queryNameBuilder, filterParameterExtractor, parameterTransformerMap,
				queryParameterBinder, null, personIdentifiers, pointInTimeUserType,
				applicationName, siteId, null);
	}

	/**
	 * Same as the full constructor without a template timeout map, so run() sets no query timeout
	 * unless setTemplateTimeoutMap is called.
	 */
	public DefaultQueryWork(Session session, QueryAssociationInterface queryAssociation,
			EntryFilterInterface entryFilter, QueryNameBuilderInterface queryNameBuilder,
			FilterParameterExtractorInterface filterParameterExtractor,
			Map<String, QueryParameterTransformerInterface> parameterTransformerMap,
			QueryParameterBinderInterface queryParameterBinder, List<String> personIdentifiers,
			Class<?> pointInTimeUserType, String applicationName, String siteId,
			JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller) {
		this(session, queryAssociation, entryFilter, queryNameBuilder, filterParameterExtractor, parameterTransformerMap,
				queryParameterBinder, null, personIdentifiers, pointInTimeUserType,
				applicationName, siteId, marshallerUnmarshaller);
	}

	/**
	 * Only stores collaborators; the query is built and executed later, in run().
	 */
	public DefaultQueryWork(Session session, QueryAssociationInterface queryAssociation,
			EntryFilterInterface entryFilter, QueryNameBuilderInterface queryNameBuilder,
			FilterParameterExtractorInterface filterParameterExtractor,
			Map<String, QueryParameterTransformerInterface> parameterTransformerMap,
			QueryParameterBinderInterface queryParameterBinder, Map<String, String> templateTimeoutMap,
			List<String> personIdentifiers, Class<?> pointInTimeUserType, String applicationName, String siteId,
			JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller) {
		this.session = session;
		this.entryFilter = entryFilter;
		this.queryAssociation = queryAssociation;
		this.personIdentifiers = personIdentifiers;
		this.pointInTimeUserType = pointInTimeUserType;
		this.queryNameBuilder = queryNameBuilder;
		this.filterParameterExtractor = filterParameterExtractor;
		this.parameterTransformerMap = parameterTransformerMap;
		this.queryParameterBinder = queryParameterBinder;
		this.templateTimeoutMap = templateTimeoutMap;
		this.applicationName = applicationName;
		this.siteId = siteId;
		this.marshallerUnmarshaller = marshallerUnmarshaller;
	}

	/**
	 * Execute query
	 */
	@Override
	public void run() {
		// If prepareQuery or timeout processing throws, the catch block logs a duration measured
		// from this value.
		long startTime = System.currentTimeMillis();
		try {
			Query query = prepareQuery(session, queryAssociation.getAssociationName(), entryFilter, personIdentifiers);
			// A null query means a patient-centric filter had no person identifiers; results stay
			// empty and no performance entry is logged.
			if (query != null) {
				// Get the timeout to apply
				if (getTemplateTimeoutMap() != null) {
					long queryTimeout = TimeoutUtil.processTimeout(getTemplateTimeoutMap(), entryFilter,
							applicationName);
					// The long timeout is narrowed to int for Hibernate's setTimeout.
					query.setTimeout((int) queryTimeout);
				}
				// Restarts the clock so the logged duration covers only query execution and
				// marshalling.
				startTime = System.currentTimeMillis();
				// Stays true only when list() returned no rows, the one case in which the token is
				// checked against the database.
				boolean noDataFoundOrInvalidSamlToken = true;
				for (Object element : query.list()) {
					noDataFoundOrInvalidSamlToken = false;
					// Each row is marshalled inside the loop, so a marshalling failure stops the
					// loop and leaves the earlier rows in results.
					Element marshalledElement = marshalObjectToElement(element);
					results.add(marshalledElement);
				}
				// The database token check runs only when there were no rows, the session is a
				// cache session and the token is non-empty; a valid token with no rows leaves an
				// empty result and no exception.
				if (noDataFoundOrInvalidSamlToken && (isCacheSession(session))
						&& (!entryFilter.getSamlTokenAsString().isEmpty())
						&& (!isSamlTokenValid(entryFilter.getSamlTokenAsString(), session))) {
					// Thrown inside the try, so the catch below records it like any other failure.
					throw new SamlTokenValidationException(ErrorCodeEnum.SAML_TOKEN_FAILED_VALIDATION, siteId);
				}
				long finishTime = System.currentTimeMillis();
				if (performanceLog.isInfoEnabled()) {
					performanceLog.logFinishTime(startTime, finishTime, "DefaultQueryWork.run()",
							entryFilter.getDomainEntryPoint(), entryFilter.getTemplateId(), entryFilter.getRequestId(),
							siteId, true, "jdbc");
				}
			}
		} catch (Exception ex) {
				// The run is logged with a false success flag and the exception is stored rather
				// than rethrown, so callers must check getExceptions().
				long finishTime = System.currentTimeMillis();
				if (performanceLog.isInfoEnabled()) {
					performanceLog.logFinishTime(startTime, finishTime, "DefaultQueryWork.run()",
							entryFilter.getDomainEntryPoint(), entryFilter.getTemplateId(), entryFilter.getRequestId(),
							siteId, false, "jdbc");
				}
			addException(ex, applicationName);
		}
	}

	/**
	 * Binds the token to a database function and reads the first row as a string: a value starting
	 * with "0" means invalid, anything else valid, e.g. "0" gives false and "1" gives true.
	 */
	private boolean isSamlTokenValid(String samlToken, Session aSession)	{
			// validate the Saml Token
			List<String> samlValidationResult;
			samlValidationResult = aSession.createSQLQuery("select VISTA.HDSREPSAML_SAMLtest ( :samlToken )")
					.setParameter("samlToken", samlToken).list();
			if (samlValidationResult.get(0).startsWith("0"))	{
				return false;
			}
			return true;
	}

	protected Query prepareQuery(Session aSession, String associationName, EntryFilterInterface aEntryFilter,
			List<String> personIdentifiers) {
		Query query;
		String queryName;

		// Parameters are extracted before the patient check, so extraction runs even when the
		// method then returns null.
		Map<String, Object> queryParameterMap = getFilterParameters(aEntryFilter);

		if (aEntryFilter.isPatientCentricFilter()) {
			// if this is a patient-centric filter, make sure that there are
			// patient identifiers in the assembly
			if (personIdentifiers == null || personIdentifiers.size() == 0) {
				// Without a query, run() does nothing for this work item.
				return null; // no hibernate query to execute, no patients to
								// retrieve
			}
			// Places the identifiers under "pids", through that parameter's transformer when one
			// is configured.
			addPatientIdentifiers(aEntryFilter, personIdentifiers, queryParameterMap);
		}
		// use query name builder to compose the query name based on the filter
		queryName = queryNameBuilder.buildQueryName(aEntryFilter, associationName);
		// On a cache session with a token, the variant carrying a token parameter is used, e.g. a
		// built name "abc" becomes "abc.samlToken".
		if (isCacheSession(aSession) && (!aEntryFilter.getSamlTokenAsString().isEmpty()))	{
			queryName = queryName + ".samlToken";
		}
		query = null;
		try {
			// A HibernateException here is taken to mean the named query is not defined; if the
			// template default is also missing, the second lookup throws out of prepareQuery into
			// run()'s catch.
			query = session.getNamedQuery(queryName);
		} catch (HibernateException he) {
			// assume that query was not found: fall back to the template's
			// default query
			if (isCacheSession(aSession))	{
				if (!aEntryFilter.getSamlTokenAsString().isEmpty())	{
					// E.g. template "T" with a token on a cache session gives
					// "T.default.samlToken".
					queryName = aEntryFilter.getTemplateId() + ".default" + ".samlToken";
				} else {
					queryName = aEntryFilter.getTemplateId() + ".default";
				}
			} else {
					queryName = aEntryFilter.getTemplateId() + ".default";
			}
			query = session.getNamedQuery(queryName);
		}
		// Any chosen name containing samlToken, whether from the suffix or from the builder, gets
		// the token bound as samlTokenAsString.
		if (queryName.contains("samlToken"))	{
			// if the  queryName contains samlToken, then set it
			query.setParameter("samlTokenAsString", aEntryFilter.getSamlTokenAsString());
		}
		// Runs last, once the query object is final, binding all filter and identifier parameters
		// with the point-in-time user type.
		queryParameterBinder.bindQueryParameters(query, queryParameterMap, pointInTimeUserType);
		return query;
	}


	/**
	 * Reads the session factory's "dialect" bean property by reflection and compares its string
	 * form with one fixed dialect class name; a reflection failure is recorded and counts as not a
	 * cache session.
	 */
	private boolean isCacheSession(Session aSession)	{
		try {
			Object dialect = PropertyUtils.getProperty(aSession.getSessionFactory(),"dialect");
			if (!"org.hibernate.dialect.Cache71Dialect".equals(dialect.toString()))	{
				return false;
			}
		}	catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex)	{
			addException(ex, applicationName);
			return false;
		}
		return true;
	}

	protected Element marshalObjectToElement(Object data) throws Exception {
		// Passes the runtime class so that each row is marshalled as its own mapped type.
		Class<?> clazz = data.getClass();
		return marshallerUnmarshaller.marshalToXmlElement(data, clazz);
	}

	public boolean isDaemon() {
		return false;
	}

	@Override
	public void release() {
		try {
			if (session != null && session.isOpen()) {
				session.close();
			}
		} catch (HibernateException e) {
			addException(e, applicationName);
		}
	}

	@Override
	public Element getResults() {
		return results;
	}

	@Override
	public List<Exception> getExceptions() {
		return this.exceptions;
	}

	@Override
	public void addException(Exception ex, String applicationName) {
		// Logs with the filter's template and request ids, so entryFilter must be set for every
		// failure, including those from release().
		ExceptionHandler.logRootException(ex, entryFilter.getTemplateId(), entryFilter.getRequestId(), applicationName);
		this.exceptions.add(ex);
	}

    /**
     * @param templateTimeoutMap the templateTimeoutMap to set
     */
    public void setTemplateTimeoutMap(Map<String, String> templateTimeoutMap) {
    	this.templateTimeoutMap = templateTimeoutMap;
    }

    /**
     * @return the templateTimeoutMap
     */
    public Map<String, String> getTemplateTimeoutMap() {
         return templateTimeoutMap;
    }

	public void setQueryNameBuilder(QueryNameBuilderInterface queryNameBuilder) {
		this.queryNameBuilder = queryNameBuilder;
	}

	@Override
	public QueryAssociationInterface getQueryAssociation() {
		return queryAssociation;
	}

	protected final void addPatientIdentifiers(EntryFilterInterface entryFilter, List<String> personIdentifiersArg,
			Map<String, Object> queryParameterMap) {

		QueryParameterTransformerInterface personIdentifierParameterTransformer = parameterTransformerMap.get("pids");

		if (personIdentifierParameterTransformer != null) {
			// With a transformer configured, it decides how the identifiers go into the map;
			// otherwise the plain list is stored under "pids".
			personIdentifierParameterTransformer.transformAndSetParameter("pids", personIdentifiers, queryParameterMap);
		} else {
			queryParameterMap.put("pids", personIdentifiers);
		}
	}

	protected final Map<String, Object> getFilterParameters(EntryFilterInterface aEntryFilter) {
		// Hands the extractor the transformer map, which it applies to filter items that carry
		// value transformers.
		return filterParameterExtractor.extractNamedParameters(parameterTransformerMap, aEntryFilter);
	}

	public JaxBMarshallerUnmarshallerInterface getMarshallerUnmarshaller() {
		return marshallerUnmarshaller;
	}

	public void setMarshallerUnmarshaller(JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller) {
		this.marshallerUnmarshaller = marshallerUnmarshaller;
	}

}

/*
 * Runs one clinical query as a stored-procedure call over JDBC and turns the returned rows into a
 * results element. run builds the call text by looking up a composed key in queryMap, builds the
 * positional string parameters, binds them in order to a statement on the unwrapped pooled
 * connection of the session's DataSource, and reads each row's stream and siteID. Rows go to the
 * response strategy, whose output replaces the empty default held in results. Any failure is
 * logged and added to exceptions instead of thrown. The unwrapper must be set before run, and
 * getResults and getExceptions are meant to be read after it.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exceptionframework.ExceptionHandler;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.filter.ParameterMapInterface;
import gov.va.med.cds.filter.QueryParameter;
import gov.va.med.cds.persistence.PersistenceException;
import gov.va.med.cds.persistence.PooledConnectionUnwrapperInterface;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;
import gov.va.med.cds.persistence.ReadException;
import gov.va.med.cds.persistence.hibernate.common.PointInTime;
import gov.va.med.cds.response.strategy.VistaStoredProcedureResponseStrategyInterface;
import gov.va.med.cds.util.TimeoutUtil;

import java.net.SocketException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.orm.hibernate4.SessionFactoryUtils;

public class VistaStoredProcedureQueryWork implements
        QueryWorkInterface
{
	
	/**
	 * A converted start or end date equal to these timestamps is sent as an empty string, so the
	 * procedure gets no date bound.
	 */
	protected static final String DEFAULT_START_DATE = "18410101000000";
    protected static final String DEFAULT_END_DATE = "30001231235959";
    /**
     * Domain entry points that change how many parameters buildQueryParameterList produces and in
     * what order.
     */
    private static final String EXAM_DOMAIN_ENTRY_POINT = "Exam2507";
    private static final String EXAM_REQUEST_DOMAIN_ENTRY_POINT = "ExamRequest2507";
    private static final String PATIENT_ALERT = "PatientAlert";
    private static final String CLINICAL_REMINDER = "ClinicalReminder";
    private static final String APPOINTMENT_LETTER = "AppointmentLetter";
	
	// Default empty "results" element
	protected Element results = DocumentHelper.createElement("results");
	
	// Results Exceptions
	protected List<Exception> exceptions = new ArrayList<Exception>();
	
	/**
	 * Used by run to get the driver connection behind the DataSource connection; run cannot
	 * prepare the call until this is set.
	 */
	protected PooledConnectionUnwrapperInterface pooledConnectionUnwrapper;
	
	protected Session session;
	protected QueryAssociationInterface queryAssociation;
	protected EntryFilterInterface entryFilter;
	protected List<String> personIdentifiers;
	protected Map<String, QueryParameterTransformerInterface> parameterTransformerMap;
	protected Map<String, String> queryMap;
	protected VistaStoredProcedureResponseStrategyInterface vistaResponseStrategy;
	protected String applicationName;
	protected String siteId;
	
	/**
	 * Passed to TimeoutUtil together with the filter and application name to work out the
	 * statement timeout.
	 */
	private Map<String, String> templateTimeoutMap;
	
	public void setTemplateTimeoutMap(Map<String, String> templateTimeoutMap)
	{
	    this.templateTimeoutMap = templateTimeoutMap;
	}
	
	public Map<String, String> getTemplateTimeoutMap()
	{
	    return this.templateTimeoutMap;
	}

	public void setPooledConnectionUnwrapper(
	        PooledConnectionUnwrapperInterface pooledConnectionUnwrapper)
	{
		this.pooledConnectionUnwrapper = pooledConnectionUnwrapper;
	}
	
    /**
     * Only stores the collaborators; the connection unwrapper and the timeout map are supplied
     * later through their setters.
     */
    public VistaStoredProcedureQueryWork ( Session session,
            QueryAssociationInterface queryAssociation,
            EntryFilterInterface entryFilter, List<String> personIdentifiers,
            Map<String, QueryParameterTransformerInterface> parameterTransformerMap,
            Map<String, String> queryMap,
            VistaStoredProcedureResponseStrategyInterface vistaResponseStrategy, 
            String applicationName, String siteId )
    {
        this.session = session;
        this.queryAssociation = queryAssociation;
        this.entryFilter = entryFilter;
        this.personIdentifiers = personIdentifiers;
        this.parameterTransformerMap = parameterTransformerMap;
        this.queryMap = queryMap;
        this.vistaResponseStrategy = vistaResponseStrategy;
        this.applicationName = applicationName;
        this.siteId = siteId;
    }
    
    /**
     * Composes a lookup key and returns the stored-procedure text mapped to it, or null if the key
     * is absent. Example: template "T", entry point "E", association "A", a filter holding record
     * identifiers and one extra parameter "p" gives the key "T.E.A.identifiers.p". Record
     * identifiers take precedence over dates. The first two key parts come from the entryFilter
     * field and the rest from aEntryFilter.
     */
    protected String buildQueryString(String associationName,
            EntryFilterInterface aEntryFilter, List<String> personIdentifiers)
            throws ReadException
    {
        String queryName = String.format("%s.%s.%s",
                 entryFilter.getTemplateId(),
                 entryFilter.getDomainEntryPoint(), associationName);

        List<String> recordIdentifiers = aEntryFilter.getRecordIdentifiers();
        if (recordIdentifiers != null && recordIdentifiers.size() > 0) {
            queryName = String.format("%s.%s", queryName, "identifiers");
        } else if (aEntryFilter.useDates()) {
            queryName = String.format("%s.%s", queryName, "date");
        }

        ParameterMapInterface parameterMap = aEntryFilter
                .getAdditionalParametersMap();
        // Each extra filter parameter name is appended in the map's iteration order, so that order
        // must match the keys in queryMap.
        if (parameterMap != null) {
            for (String filterParameterName : parameterMap
                    .getFilterParameterNames()) {
                queryName = String.format("%s.%s", queryName,
                        filterParameterName);
            }
        }

        return queryMap.get(queryName);
    }

    /**
     * This method will concatenate the patient identifiers as passed to the
     * VistA query.
     * 
     * @param personIdentifiers
     *            the patient identifiers to be concatenated
     * @return the string of concatenated patient identifiers for this VistA
     *         query, in those cases where
     *         there is more than one patient identifiers separated by ~
     * @throws ReadException
     */
    protected String extractVistaPatientIdentifier(
            List<String> personIdentifiers)
    {
        QueryParameterTransformerInterface pidsParameterTransformer = parameterTransformerMap
                .get("pids");

        // Without a "pids" transformer the identifiers cannot be converted, so the read fails with
        // a ReadException naming it.
        if (pidsParameterTransformer == null) {
            throw new ReadException(
                    ErrorCodeEnum.PARAMETER_TRANSFORMER_EXPECTED_ERROR, "pids");
        }
        List patientIdentifiers = (List) pidsParameterTransformer
                .transform(personIdentifiers);
        /*
         * vistaPatientIdentifiers is a String with any duplicates removed. This
         * string will be the parameter passed to the RPC call in the format as
         * 123~456~789~etc;
         */
        String vistaPatientIdentifiers = patientIdentifiers.get(0).toString();
        // Duplicates are found by comparing against the earlier list entries, so ["1","2","1"]
        // yields "1~2" with first-seen order kept.
        if (patientIdentifiers.size() > 1) {
            for (int i = 1; i < patientIdentifiers.size(); i++) {
                String vistaPatientIdentifier = patientIdentifiers.get(i)
                        .toString();

                // An identifier equal to one already added is skipped; one that merely occurs
                // inside another is kept. Example: "12" after "123" gives "123~12".
                if (!patientIdentifiers.subList(0, i).contains(vistaPatientIdentifier)) {
                    vistaPatientIdentifiers = vistaPatientIdentifiers + "~"
                            + vistaPatientIdentifier;
                }

            }
        }
        return vistaPatientIdentifiers;
    }

	
	/**
         * Converts a date for use with the VISTA Stored Procedure.
         * If the date is null or matches the given default date,
         * an empty string is returned.
         * 
         * @param calendar the date to convert, may be null
         * @param defaultDate the default timestamp that maps to an empty value
         * @return the VISTA timestamp, or an empty string
         */
	protected String extractVistaDateFromFilter (Calendar calendar, String defaultDate)
	{
		String dateValue = "";
		
		// The "startDate" transformer is used for both the start and the end date; a null calendar
		// returns "" without touching it.
		QueryParameterTransformerInterface dateTransformer = parameterTransformerMap.get("startDate");

		if(calendar != null)
		{
			PointInTime pointInTimeStart = (PointInTime)dateTransformer.transform(calendar);

			if (!pointInTimeStart.getTimestamp().equals(defaultDate))
			{
			      dateValue = pointInTimeStart.getTimestamp();
			}
		}
             return dateValue;

	}
	
	// RPC namedParameters to be passed to stored procedure
	protected List<String> buildQueryParameterList(String query,
	        String associationName, EntryFilterInterface aEntryFilter,
	        List<String> personIdentifiers) {
		ArrayList<String> namedParameters = new ArrayList<String>();
		// add the request id
		namedParameters.add(aEntryFilter.getRequestId());
		
		// get the RPC name from a query string
		// RPC name is after 'exec ' and before '('
		String rpcName = query.substring(5, query.indexOf('('));
		namedParameters.add(rpcName);
		
		// Generate personIdentifier
		namedParameters.add(extractVistaPatientIdentifier(personIdentifiers));
		// Generate startDate parameter value
		if (!CLINICAL_REMINDER.equals(aEntryFilter.getDomainEntryPoint()))
		{
			// Clinical reminders send no start date.
			namedParameters.add(extractVistaDateFromFilter(
                aEntryFilter.getStartDate(), DEFAULT_START_DATE));
		}

		//Append endDate parameter if needed
		if (!PATIENT_ALERT.equals(aEntryFilter.getDomainEntryPoint()) && !CLINICAL_REMINDER.equals(aEntryFilter.getDomainEntryPoint()) && !APPOINTMENT_LETTER.equals(aEntryFilter.getDomainEntryPoint()))
		{
			namedParameters.add(extractVistaDateFromFilter(
	                aEntryFilter.getEndDate(), DEFAULT_END_DATE));
		}
		
		// Append other parameter
		ParameterMapInterface parameterMap = aEntryFilter.getAdditionalParametersMap();
		
		// A missing or empty parameter map still occupies one position as "".
		if(parameterMap != null)
		{
			if (!parameterMap.getFilterParameterNames().isEmpty())
			{
				for (String filterParameterName : parameterMap.getFilterParameterNames())
				{
					
					QueryParameter queryParameter = parameterMap.getParameterValue(filterParameterName);
					
					// A declared parameter name with no value aborts the build with a
					// PersistenceException naming it.
					if(queryParameter == null)
			        {
			        	throw new PersistenceException(ErrorCodeEnum.INVALID_OR_UNEXPECTED_QUERY_PARAM, filterParameterName);
			        }
			        else
		
					{
						String parameterValue = null;
				        // A list value is joined with "^" and the trailing separator removed, so
				        // ["A","B","C"] becomes "A^B^C"; any other value is cast to String.
				        if (queryParameter.getValue() != null && queryParameter.getValue() instanceof ArrayList)
				        {
				            @SuppressWarnings("unchecked") ArrayList <String> valueList = (ArrayList <String>) queryParameter.getValue();
				            StringBuilder paramBuilder = new StringBuilder();
				            //build up the parameter string that looks like XXX^YYY^ZZZ^etc
				            for(String value : valueList)
				            {
				            	paramBuilder.append(value).append("^");
				            }
				            //delete the last ^
				            paramBuilder.deleteCharAt(paramBuilder.lastIndexOf("^"));
				            parameterValue = paramBuilder.toString();
				        }
				        else 
				        {
				        	parameterValue= (String)queryParameter.getValue();
				       	}
					   	namedParameters.add(parameterValue);
					}
				}
			}
			else
			{
				namedParameters.add("");
			}
		}
		else
		{
			namedParameters.add("");
		}

		// Exam, exam request and patient alert calls get one more empty trailing parameter.
		if(EXAM_DOMAIN_ENTRY_POINT.equals(aEntryFilter.getDomainEntryPoint()) || EXAM_REQUEST_DOMAIN_ENTRY_POINT.equals(aEntryFilter.getDomainEntryPoint()))
		{
			namedParameters.add("");
		} 
		else if (PATIENT_ALERT.equals(aEntryFilter.getDomainEntryPoint()))
		{
		    namedParameters.add("");
		}
		else if (APPOINTMENT_LETTER.equals(aEntryFilter.getDomainEntryPoint()))
		{
            // removes the last parameter for an empty string for the custom
		    //filter to work correctly
		    namedParameters.remove(namedParameters.size()-1);
		}
		
		// The SAML token goes last and only when the filter has one, so it adds a position to the
		// call.
		if  ( null != aEntryFilter.getSamlTokenAsString())
		{
			namedParameters.add(aEntryFilter.getSamlTokenAsString());
		}

		return namedParameters;
	}
	
	/**
	 * Executes the built call and collects rows until the result set ends or a no-data marker
	 * appears. Every exception inside the try is recorded through addException rather than
	 * rethrown, and the finally block closes whatever was opened.
	 */
	@Override  
	public void run ()
	{
		CallableStatement cstmt = null;
		Connection pooledConnection = null;
		Connection wrappedConnection = null;
		ResultSet rs = null;
		
		
		try
		{
			String query = this.buildQueryString(
			        queryAssociation.getAssociationName(), entryFilter,
			        personIdentifiers);

			List<String> namedParameters = this.buildQueryParameterList(
			        query, queryAssociation.getAssociationName(), entryFilter,
			        personIdentifiers);
		
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

			
			DataSource dataSource = SessionFactoryUtils.getDataSource(session.getSessionFactory());
			
			wrappedConnection = dataSource.getConnection();
			pooledConnection = pooledConnectionUnwrapper.unwrap(wrappedConnection);
			cstmt = pooledConnection.prepareCall(query);
			

			// Loop through parameter and bind to statement 
			for (int i = 0; i < namedParameters.size(); i++) {
				// JDBC parameter indexes start at 1, so list entry i binds to position i + 1, all
				// as strings.
				cstmt.setString(i + 1, namedParameters.get(i));
			}

			long queryTimeout = TimeoutUtil.processTimeout(
                                getTemplateTimeoutMap(), entryFilter, applicationName);
			// JDBC takes the query timeout in seconds; the long from TimeoutUtil is cast to int.
			cstmt.setQueryTimeout((int) queryTimeout);

			rs = cstmt.executeQuery();
			
			while(true)
			{
				if(rs.next())
				{
					
					//special handling for messages in the error
					String returnError = rs.getString("returnError");
					// The returnError column is compared lower-cased with an English locale, so
					// "ERROR" and "Error" are handled alike.
					if (returnError != null && returnError.toLowerCase(Locale.ENGLISH).startsWith("error")) {
						// A "no data found" or "no records found" error ends reading without an
						// exception; rows read before it are kept.
						if (((returnError.toLowerCase(Locale.ENGLISH)).startsWith("error: no data found."))
								|| ((returnError.toLowerCase(Locale.ENGLISH)).startsWith("error: no records found."))) {
							break;
						} else {
							// Any other error becomes an SQLException whose text is the
							// returnError value followed by name=value for each column before the
							// last, e.g. "ERROR X,c1=a,c2=b" for a three-column row. The catch
							// below records it.
							int colCount = rs.getMetaData().getColumnCount();
							StringBuffer error = new StringBuffer();
							error.append(returnError).append(",");
							for(int colIndex = 1; colIndex < colCount; colIndex++){
								if(colIndex > 1)
									error.append(",");
								error.append(rs.getMetaData().getColumnName(colIndex));
								error.append("=").append(rs.getObject(colIndex));
							}
							throw new SQLException(error.toString()); 
						}
					}
					
					// A warning is recorded as an exception carrying only the returnError text,
					// and the same row is still collected below.
					if (returnError != null && returnError.toLowerCase(Locale.ENGLISH).startsWith("warning"))
					{

						int colCount = rs.getMetaData().getColumnCount();
						StringBuffer error = new StringBuffer();
						error.append(returnError).append(",");
						for(int colIndex = 1; colIndex < colCount; colIndex++){
							if(colIndex > 1)
								error.append(",");
							error.append(rs.getMetaData().getColumnName(colIndex));
							error.append("=").append(rs.getObject(colIndex));
						}
						this.addException(new Exception(returnError),applicationName); 
					
					}
					
					
					
					//Creates a results set with just stream and SiteID
					byte[] blobBytes = null;

					DefaultLobHandler lobHandler = new DefaultLobHandler();
					// Create our variable map
					Map<String, Object> results = new HashMap<String, Object>();
					//return results in a byte array
					blobBytes = lobHandler.getBlobAsBytes(rs, "stream");
					//put in map
					results.put("stream", blobBytes);
					results.put("siteID", rs.getString("siteID"));

					resultList.add(results);

				} else
				{
					break;
				}
			}
 
			// Call the Vista Response strategy to get the output format
			if (resultList != null && resultList.size() > 0 && resultList.get(0).get("stream") != null) {
			this.results = this.vistaResponseStrategy.formatResponse(
					resultList, this.entryFilter.getDomainEntryPoint(), this.entryFilter.getTemplateId()); 
			}
        }
		catch (SocketException se)
		{
			addException(se,applicationName);
		}
		catch (Exception ex)
        {
			addException(ex,applicationName);
        }
     // Release resources
		finally
		{
		    // Resources are closed in reverse order of opening; each close failure is only
		    // printed, so the remaining closes still run.
		    if (rs != null)
            {
                try
                {
                    rs.close();
                } catch(Exception er)
                {
                    er.printStackTrace();
                } finally
                {
                    rs = null;
                }
            }
			
			if(cstmt != null)
			{
				try
				{
					cstmt.close();
				}
				catch(SQLException ec)
				{
					ec.printStackTrace();
				}
				finally
				{
					cstmt = null;
				}
			}
            // Both the unwrapped and the DataSource connection are closed, each in its own guarded
            // step.
            if (pooledConnection != null)
            {
                try
                {
                    pooledConnection.close();
                }
                catch(SQLException ep)
                {
                    ep.printStackTrace();
                }
                finally
                {
                    pooledConnection = null;
                }
            }
            if (wrappedConnection != null)
            {
                try
                {
                    wrappedConnection.close();
                }
                catch(SQLException ew)
                {
                    ew.printStackTrace();
                }
                finally
                {
                    wrappedConnection = null;
                }
            }
        }
		
    }

	public void setVistaResponseStrategy(VistaStoredProcedureResponseStrategyInterface vistaResponseStrategy)
	{
		this.vistaResponseStrategy = vistaResponseStrategy;
	}

	public void setQueryMap(Map<String, String> queryMap)
	{
		this.queryMap = queryMap;
	}

	/**
	 * Always reports that this work is not a daemon.
	 */
	public boolean isDaemon() 
	{
		return false;
	}
	
	/**
	 * Stops the query this work runs and closes its session.
	 */
	@Override
	public void release()
	{
		// cancelQuery runs before close so a running statement is stopped. A HibernateException is
		// recorded, an open session is closed after a failed cancel too, and session is cleared in
		// every case.
		try
        {
			if ((session != null) && (session.isOpen()))
            {
                session.cancelQuery(); //Throws HibernateException if a JDBC driver error occurs. 
                session.close();
            }
        }
		catch (HibernateException e)
        {
			addException(e,applicationName);            
			if (session.isOpen())
			{
				session.close();
			}
            return;
        }
        finally
        {
			session = null;
        }
    }
	
	@Override
	public QueryAssociationInterface getQueryAssociation()
	{
		return queryAssociation;
		
	}
	
	/**
	 * Returns the element from the response strategy, or the empty default "results" element when
	 * no row carried a stream.
	 */
	@Override
	public Object getResults()
	{
		return results;
	}

	/**
	 * Returns the live list that run, release and addException append to, not a copy.
	 */
	@Override
	public List<Exception> getExceptions() 
	{
		return this.exceptions;        
	}   
	
	/**
	 * Logs the root exception tagged with the filter's template id and request id, then keeps it
	 * for getExceptions; entryFilter must be non-null for this to succeed.
	 */
	@Override
	public void addException(Exception ex, String applicationName)
	{
		ExceptionHandler.logRootException(
				ex, entryFilter.getTemplateId(), entryFilter.getRequestId(), applicationName);
		exceptions.add(ex);
	}

}

package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exceptionframework.ExceptionHandler;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.persistence.ReadException;
import gov.va.med.cds.response.strategy.VistaStoredProcedureResponseStrategyInterface;
import gov.va.med.cds.util.TimeoutUtil;

import java.net.SocketException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.orm.hibernate4.SessionFactoryUtils;
import org.springframework.util.StringUtils;

public class VistaStoredProcedureWriteWork extends
		VistaStoredProcedureQueryWork {

	private Map<String, Set<String>> templateIdToDataListMap;

	public VistaStoredProcedureWriteWork(Session session,
	        QueryAssociationInterface queryAssociation,
	        EntryFilterInterface entryFilter,
	        List<String> personIdentifiers,
	        Map<String, QueryParameterTransformerInterface> parameterTransformerMap,
	        Map<String, String> queryMap,
	        VistaStoredProcedureResponseStrategyInterface vistaResponseStrategy,
	        String applicationName,
	        String siteId) {

		// The response strategy is passed as null here and has to be set through
		// setVistaResponseStrategy before run() formats a response.
		super(session, queryAssociation, entryFilter, personIdentifiers, parameterTransformerMap, queryMap,
		        null, applicationName, siteId);
	}

	/**
	 * @param associationName
	 * @param filter
	 * @return - sql query string
	 */
	private String buildQueryString(String associationName, EntryFilterInterface filter) throws ReadException {
		// The query key has the form templateId.domainEntryPoint.associationName and is built from
		// the entryFilter field, not the filter argument. An unknown key returns null.
		// Build the query to use in the query map to find the appropriate query.
		// Query is stored in the query map as templateId.domainEntryPoint.associationName so
		// now get the query.
		String queryName = String.format("%s.%s.%s",
		        entryFilter.getTemplateId(),
		        entryFilter.getDomainEntryPoint(),
		        associationName);

		return queryMap.get(queryName);
	}

	private String extractVistaPatientIdentifier(String pid) {
		QueryParameterTransformerInterface pidsParameterTransformer = parameterTransformerMap.get("pids");
		if (pidsParameterTransformer == null) {
			// Without a "pids" transformer the patient identifier cannot be built, so the request
			// fails.
			throw new ReadException(ErrorCodeEnum.PARAMETER_TRANSFORMER_EXPECTED_ERROR, "pids");
		}
		// currently we use only one pid
		return pidsParameterTransformer.transform(pid).toString();
	}

	/**
	 * This method builds the parameter list out of these values (derived from the request):
	 * 1. request id
	 * 2. the RPC name, from the query
	 * 3. patient identifier
	 * 4. the data map values named for the template (or an empty string if there is no data map)
	 * 5. saml token (or an empty string)
	 */
	protected List<String> buildQueryParameterList(String query, String associationName,
	        EntryFilterInterface filter) {
		ArrayList<String> namedParameters = new ArrayList<String>();

		namedParameters.add(filter.getRequestId());
		// The RPC name is after 'exec ' and before '(' in the query, as for reads.
		namedParameters.add(query.substring(5, query.indexOf('(')));
		// Only the first person identifier is sent; an empty list throws IndexOutOfBoundsException
		// before any connection is opened.
		namedParameters.add(extractVistaPatientIdentifier(personIdentifiers.get(0))); // currently we use only one pid

		// uses the templateIdToDataListMap to determine what parameters should pass
		Set<String> paramNames = templateIdToDataListMap.get(filter.getTemplateId());

		 // get the data map from the filter.
		Map<String, Object> parameterMap = filter.getDataMap();

		if (parameterMap != null) { // do this only if there is something in the data map.
			// Parameters are added in the Set's iteration order, so the stored procedure's
			// argument order depends on the Set supplied for the template. A missing template
			// entry gives a null set and a NullPointerException here, which run() records as an
			// exception.
			for (String paramName : paramNames) {
				namedParameters.add((String) parameterMap.get(paramName));
			}
		} else {
			// With no data map a single empty string takes the place of all data values, so the
			// parameter count differs from the data-map case; the query must fit whichever count
			// is sent.
			namedParameters.add("");
		}

		if (null != filter.getSamlTokenAsString()) {
			namedParameters.add(filter.getSamlTokenAsString());
		} else {
			namedParameters.add("");
		}

		return namedParameters;
	}

	@Override
    public void run() {
		CallableStatement cstmt = null;
		Connection pooledConnection = null;
		Connection wrappedConnection = null;
		ResultSet rs = null;

		try {
			String query = buildQueryString(queryAssociation.getAssociationName(),
					entryFilter);
			List<String> namedParameters = buildQueryParameterList(query,
					queryAssociation.getAssociationName(),
					entryFilter);
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			DataSource dataSource = SessionFactoryUtils.getDataSource(session.getSessionFactory());
			wrappedConnection = dataSource.getConnection();
			// The statement runs on the unwrapped pooled connection, while the wrapper is still
			// held so that both can be closed in finally.
			pooledConnection = pooledConnectionUnwrapper.unwrap(wrappedConnection);
			cstmt = pooledConnection.prepareCall(query);
			// JDBC parameters are 1-based, so list entry i binds to placeholder i + 1; the list
			// order is the call's positional order.
			for (int i = 0; i < namedParameters.size(); i++) {
				cstmt.setString(i + 1, namedParameters.get(i));
			}
			long queryTimeout = TimeoutUtil.processTimeout(getTemplateTimeoutMap(), entryFilter, applicationName);
			// The timeout is narrowed from long to int; a value above Integer.MAX_VALUE wraps
			// around.
			cstmt.setQueryTimeout((int)queryTimeout);
			rs = cstmt.executeQuery();
			while (rs.next()) {
				// A non-empty returnError is recorded but the row is still read, so results can be
				// set while exceptions are also reported.
				String returnError = rs.getString("returnError");
				if (StringUtils.hasLength(returnError)) {
					this.addException(new Exception(returnError), applicationName);
				}

				// retrieve blob data --start
				DefaultLobHandler lobHandler = new DefaultLobHandler();
				Map<String, Object> results = new HashMap<String, Object>();
				byte[] blobBytes = lobHandler.getBlobAsBytes(rs, "stream");
				results.put("stream", blobBytes);
				// retrieve blob data --end
				results.put("siteID", rs.getString("siteID"));
				results.put("params", rs.getString("params"));
				resultList.add(results);
			}
			// The response is formatted only when the first row carries stream data; otherwise
			// results keep their earlier value.
			if (resultList != null && resultList.size() > 0
			        && resultList.get(0).get("stream") != null) {
				results = vistaResponseStrategy.formatResponse(resultList, entryFilter.getDomainEntryPoint(),
				        entryFilter.getTemplateId());
			}
		} catch (SocketException se) {
			this.addException(se, applicationName);
		} catch (Exception ex) {
			this.addException(ex, applicationName);
		} finally {
			// Each resource is closed in its own try so that a failure closing one does not stop
			// the later closes; the order is result set, statement, pooled connection, then
			// wrapper.
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception er) {
					er.printStackTrace();
					rs = null;
				}
			}

			if (cstmt != null) {
				try {
					cstmt.close();
					cstmt = null;
				} catch (SQLException ec) {
					ec.printStackTrace();
					cstmt = null;
				}
			}

			if (pooledConnection != null) {
				try {
					pooledConnection.close();
					pooledConnection = null;
				} catch (SQLException ep) {
					ep.printStackTrace();
					pooledConnection = null;
				}
			}

			if (wrappedConnection != null) {
				try {
					wrappedConnection.close();
					wrappedConnection = null;
				} catch (SQLException ew) {
					ew.printStackTrace();
					wrappedConnection = null;
				}
			}
		}
	}

	@Override
	public void setVistaResponseStrategy(VistaStoredProcedureResponseStrategyInterface vistaResponseStrategy) {
		this.vistaResponseStrategy = vistaResponseStrategy;
	}

	@Override
	public void setQueryMap(Map<String, String> queryMap) {
		this.queryMap = queryMap;

	}

	@Override
	public boolean isDaemon() {
		return false;
	}

	@Override
	public void release() {
		try {
			// Any running query is cancelled before the session closes. The session is cleared
			// even if closing fails, so release() can be called more than once.
			if (session != null && session.isOpen()) {
				session.cancelQuery();
				session.close();
			}
		} catch (HibernateException e) {
			this.addException(e, applicationName);
		} finally {
			session = null;
		}
	}

	@Override
	public QueryAssociationInterface getQueryAssociation() {
		return queryAssociation;
	}

	@Override
	public Object getResults() {
		return results;
	}

	@Override
	public List<Exception> getExceptions() {
		return exceptions;
	}

	@Override
	public void addException(Exception ex, String applicationName) {
		// Each exception is logged with the template and request ids before it is stored for
		// getExceptions().
		ExceptionHandler.logRootException(ex, entryFilter.getTemplateId(), entryFilter.getRequestId(), applicationName);
		exceptions.add(ex);
	}

	public void setTemplateIdToDataListMap(Map<String, Set<String>> templateIdToDataListMap) {
		this.templateIdToDataListMap = templateIdToDataListMap;
	}

}

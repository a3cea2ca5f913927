/*
 * Runs Hibernate queries through a cache-aside path. Each method first asks the shared
 * QueryCacheManager for results under the query identifier and parameters. Only on a miss does it
 * run the query on the session, bind every parameter, and offer the results back to the manager.
 * Named queries are identified by their name and ad hoc queries by their HQL text. The one- and
 * two-parameter overloads build the parameter map and drop any pair whose name is null or blank or
 * whose value is null, so such a parameter is neither bound nor part of the cache key.
 */
package gov.va.med.cds.util;

import java.util.HashMap;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 *
 * Provides a set of utility methods that are intended to return information
 * either from the DB or from the QueryCache depending upon whether or not the
 * requested data has already been retrieved (and is within acceptable data age
 * parameters).
 * 
 * 
 */
public class QueryCacheUtil {

  public List<Object> getNamedQueryList(Session session, String queryName,
      String paramName, Object paramValue) {

    HashMap<String, Object> params = new HashMap<String, Object>();

    if (paramName != null && !paramName.trim().equals("")
        && paramValue != null) {
      params.put(paramName, paramValue);
    }
    return getNamedQueryList(session, queryName, params);
  }

  public List<Object> getNamedQueryList(Session session, String queryName,
      String paramName1, Object paramValue1, String paramName2,
      Object paramValue2) {

    HashMap<String, Object> params = new HashMap<String, Object>();

    if (paramName1 != null && !paramName1.trim().equals("")
        && paramValue1 != null) {
      params.put(paramName1, paramValue1);
    }

    if (paramName2 != null && !paramName2.trim().equals("")
        && paramValue2 != null) {
      params.put(paramName2, paramValue2);
    }

    return getNamedQueryList(session, queryName, params);
  }

  public List<Object> getNamedQueryList(Session session, String queryName,
      HashMap<String, Object> params) {

    // Arguments are checked before any cache lookup, since the manager needs the session to find
    // the DataSource.
    if (session == null) {
      throw new java.lang.IllegalArgumentException(
          "session argument cannot be null");
    }

    if (queryName == null) {
      throw new java.lang.IllegalArgumentException(
          "queryName argument cannot be null");
    }

    if (queryName.trim().equals("")) {
      throw new java.lang.IllegalArgumentException(
          "queryName argument cannot be an empty string");
    }

    // A null here can mean caching is disabled, there is no cache for this DataSource, the entry
    // expired, or the lookup simply missed.
    List<Object> elements = QueryCacheManager.getInstance().get(session,
        queryName, params);

    if (elements != null) {
      // normal behavior of return the results - no error in caching.
      return elements;
    } // else, note a null result does not necessarily mean an error.

    // this is the data that is not in the cache.
    Query query = session.getNamedQuery(queryName);

    // Every map entry is bound by name, so the bound parameters and the cache key come from the
    // same map.
    for (String paramName : params.keySet()) {
      query.setParameter(paramName, params.get(paramName));
    }

    // An empty list is returned to the caller but not cached, so the next call runs the query
    // again.
    elements = query.list();

    // Now cache the results (if any)
    QueryCacheManager.getInstance().put(session, queryName, params, elements);

    return elements;
  }

  public List<Object> getQueryList(Session session, String hql,
      String paramName, Object paramValue) {

    HashMap<String, Object> params = new HashMap<String, Object>();

    if (paramName != null && !paramName.trim().equals("")
        && paramValue != null) {
      params.put(paramName, paramValue);
    }

    return getQueryList(session, hql, params);
  }

  public List<Object> getQueryList(Session session, String hql,
      String paramName1, Object paramValue1, String paramName2,
      Object paramValue2) {

    HashMap<String, Object> params = new HashMap<String, Object>();

    if (paramName1 != null && !paramName1.trim().equals("")
        && paramValue1 != null) {
      params.put(paramName1, paramValue1);
    }

    if (paramName2 != null && !paramName2.trim().equals("")
        && paramValue2 != null) {
      params.put(paramName2, paramValue2);
    }

    return getQueryList(session, hql, params);
  }

  public List<Object> getQueryList(Session session, String hql,
      HashMap<String, Object> params) {

    // Same path as the named version, but the query is built from HQL text and the arguments are
    // checked in a different order.
    if (hql == null) {
      throw new java.lang.IllegalArgumentException(
          "queryName argument cannot be null");
    }

    if (hql.trim().equals("")) {
      throw new java.lang.IllegalArgumentException(
          "queryName argument cannot be an empty string");
    }

    if (session == null) {
      throw new java.lang.IllegalArgumentException(
          "session argument cannot be null");
    }

    // Results are keyed by the HQL text and kept in the same per-DataSource caches as the
    // named-query results.
    List<Object> elements = QueryCacheManager.getInstance().get(session, hql,
        params);

    if (elements == null) {

      Query query = session.createQuery(hql);

      for (String paramName : params.keySet()) {
        query.setParameter(paramName, params.get(paramName));
      }

      elements = query.list();

      // Now cache the results (if any)
      QueryCacheManager.getInstance().put(session, hql, params, elements);

    }

    return elements;

  }

}

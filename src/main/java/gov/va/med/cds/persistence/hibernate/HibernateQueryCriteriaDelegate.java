/*
 * Adapts a Hibernate Criteria to the Query interface, so code written against Query can run a
 * criteria search. Only list, both scroll forms, setFirstResult, setMaxResults, setReadOnly and
 * isReadOnly forward to the wrapped criteria. isCacheable returns false, and every other method
 * throws UnsupportedOperationException. The forwarding setters return this, so a chain such as
 * setFirstResult(...).setMaxResults(...).list() builds up state on the one criteria before the
 * rows are read.
 */
package gov.va.med.cds.persistence.hibernate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.Type;

/**
 * 
 * Basic Criteria to Query conversion delegation for Legacy Hibernate Criteria support
 *
 */
public class HibernateQueryCriteriaDelegate implements Query {
	/**
	 * The single wrapped criteria: paging and read-only settings made through this delegate are
	 * stored on it, and list and scroll then run with them.
	 */
	private Criteria criteria;
	
	/**
	 * Keeps the given reference as is, with no null check, so a null criteria only fails with a
	 * NullPointerException on the first forwarded call.
	 */
	public HibernateQueryCriteriaDelegate(Criteria criteria) {
		this.criteria = criteria;
	}

	/**
	 * UnsupportedOperationException is not a HibernateException, so a caller that catches only
	 * HibernateException will not catch this or any other refused call here.
	 */
	public int executeUpdate() throws HibernateException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Because this throws, a binder that begins by reading the query's named parameters, as
	 * OptionalParameterQueryParameterBinder does, fails at once if it is given this delegate.
	 */
	public String[] getNamedParameters() throws HibernateException {
		throw new UnsupportedOperationException();
	}

	/**
	 * The delegate holds no query text, only the criteria, so there is no string to return.
	 */
	public String getQueryString() {
		throw new UnsupportedOperationException();
	}

	public String[] getReturnAliases() throws HibernateException {
		throw new UnsupportedOperationException();
	}

	public Type[] getReturnTypes() throws HibernateException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads the flag from the criteria, so it reports what setReadOnly stored there.
	 */
	public boolean isReadOnly() {
		return criteria.isReadOnly();
	}

	/**
	 * Only list and scroll can run the criteria; iterate is refused.
	 */
	public Iterator iterate() throws HibernateException {
		throw new UnsupportedOperationException();
	}

	
	/**
	 * Returns whatever the criteria returns, after any first-result, max-results and read-only
	 * settings made earlier through this delegate.
	 */
	public List list() throws HibernateException {
		return criteria.list();
	}

	/**
	 * Forwards to the criteria's own scroll, with its default scroll mode.
	 */
	public ScrollableResults scroll() throws HibernateException {
		return criteria.scroll();
	}

	public ScrollableResults scroll(ScrollMode scrollMode)
			throws HibernateException {
		return criteria.scroll(scrollMode);
	}

	/**
	 * Values cannot be bound through this delegate: every typed setter in this run, by position or
	 * by name, throws UnsupportedOperationException.
	 */
	public Query setBigDecimal(int position, BigDecimal value) {
		throw new UnsupportedOperationException();
	}

	public Query setBigDecimal(String name, BigDecimal value) {
		throw new UnsupportedOperationException();
	}

	public Query setBigInteger(int position, BigInteger value) {
		throw new UnsupportedOperationException();
	}

	public Query setBigInteger(String name, BigInteger value) {
		throw new UnsupportedOperationException();
	}

	public Query setBinary(int position, byte[] value) {
		throw new UnsupportedOperationException();
	}

	public Query setBinary(String name, byte[] value) {
		throw new UnsupportedOperationException();
	}

	public Query setBoolean(int position, boolean value) {
		throw new UnsupportedOperationException();
	}

	public Query setBoolean(String name, boolean value) {
		throw new UnsupportedOperationException();
	}

	public Query setByte(int position, byte value) {
		throw new UnsupportedOperationException();
	}

	public Query setByte(String name, byte value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Cache settings are refused; isCacheable below always answers false to match.
	 */
	public Query setCacheMode(CacheMode cacheMode) {
		throw new UnsupportedOperationException();
	}

	public Query setCacheRegion(String cacheRegion) {
		throw new UnsupportedOperationException();
	}

	public Query setCacheable(boolean cacheable) {
		throw new UnsupportedOperationException();
	}

	public Query setCalendar(int position, Calendar value) {
		throw new UnsupportedOperationException();
	}

	public Query setCalendar(String name, Calendar value) {
		throw new UnsupportedOperationException();
	}

	public Query setCalendarDate(int position, Calendar value) {
		throw new UnsupportedOperationException();
	}

	public Query setCalendarDate(String name, Calendar value) {
		throw new UnsupportedOperationException();
	}

	public Query setCharacter(int position, char value) {
		throw new UnsupportedOperationException();
	}

	public Query setCharacter(String name, char value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * No comment is carried to the criteria.
	 */
	public Query setComment(String comment) {
		throw new UnsupportedOperationException();
	}

	public Query setDate(int position, Date value) {
		throw new UnsupportedOperationException();
	}

	public Query setDate(String name, Date value) {
		throw new UnsupportedOperationException();
	}

	public Query setDouble(int position, double value) {
		throw new UnsupportedOperationException();
	}

	public Query setDouble(String name, double value) {
		throw new UnsupportedOperationException();
	}

	public Query setEntity(int position, Object entity) {
		throw new UnsupportedOperationException();
	}

	public Query setEntity(String name, Object entity) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Fetch size is refused, unlike the paging setters that follow.
	 */
	public Query setFetchSize(int fetchSize) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Passes the offset to the criteria and returns this for chaining; for example,
	 * setFirstResult(20).setMaxResults(10) makes list() return at most ten rows, starting with the
	 * twenty-first.
	 */
	public Query setFirstResult(int firstResult) {
		criteria.setFirstResult(firstResult);
		return this;
	}

	public Query setFloat(int position, float value) {
		throw new UnsupportedOperationException();
	}

	public Query setFloat(String name, float value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Flush mode is refused.
	 */
	public Query setFlushMode(FlushMode flushMode) {
		throw new UnsupportedOperationException();
	}

	public Query setInteger(int position, int value) {
		throw new UnsupportedOperationException();
	}

	public Query setInteger(String name, int value) {
		throw new UnsupportedOperationException();
	}

	public Query setLocale(int position, Locale locale) {
		throw new UnsupportedOperationException();
	}

	public Query setLocale(String name, Locale locale) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Lock settings, both per alias and as LockOptions, are refused.
	 */
	public Query setLockMode(String name, LockMode lockMode) {
		throw new UnsupportedOperationException();
	}

	public Query setLockOptions(LockOptions lockOptions) {
		throw new UnsupportedOperationException();
	}

	public Query setLong(int position, long value) {
		throw new UnsupportedOperationException();
	}

	public Query setLong(String name, long value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Caps the rows the criteria returns; the value cannot be read back, because getMaxResults
	 * throws.
	 */
	public Query setMaxResults(int maxResults) {
		criteria.setMaxResults(maxResults);
		return this;
	}

	/**
	 * The generic setParameter, setParameterList, setParameters and setProperties forms all throw,
	 * so no value of any type, single or collection, reaches the criteria.
	 */
	public Query setParameter(int position, Object value)
			throws HibernateException {
		throw new UnsupportedOperationException();
	}

	public Query setParameter(String name, Object value)
			throws HibernateException {
		throw new UnsupportedOperationException();
	}

	public Query setParameter(int position, Object value, Type type) {
		throw new UnsupportedOperationException();
	}

	public Query setParameter(String name, Object value, Type type) {
		throw new UnsupportedOperationException();
	}

	public Query setParameterList(String name, Collection values)
			throws HibernateException {
		throw new UnsupportedOperationException();
	}

	public Query setParameterList(String name, Object[] values)
			throws HibernateException {
		throw new UnsupportedOperationException();
	}

	public Query setParameterList(String name, Collection values, Type type)
			throws HibernateException {
		throw new UnsupportedOperationException();
	}

	public Query setParameterList(String name, Object[] values, Type type)
			throws HibernateException {
		throw new UnsupportedOperationException();
	}

	public Query setParameters(Object[] values, Type[] types)
			throws HibernateException {
		throw new UnsupportedOperationException();
	}

	public Query setProperties(Object bean) throws HibernateException {
		throw new UnsupportedOperationException();
	}

	public Query setProperties(Map map) throws HibernateException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Stores the flag on the criteria and returns this; isReadOnly reads the same value back.
	 */
	public Query setReadOnly(boolean readOnly) {
		criteria.setReadOnly(readOnly);
		return this;
	}

	/**
	 * Result transformers are refused here, so rows come back as the criteria's list or scroll
	 * produce them.
	 */
	public Query setResultTransformer(ResultTransformer resultTransformer) {
		throw new UnsupportedOperationException();
	}

	public Query setSerializable(int position, Serializable value) {
		throw new UnsupportedOperationException();
	}

	public Query setSerializable(String name, Serializable value) {
		throw new UnsupportedOperationException();
	}

	public Query setShort(int position, short value) {
		throw new UnsupportedOperationException();
	}

	public Query setShort(String name, short value) {
		throw new UnsupportedOperationException();
	}

	public Query setString(int position, String value) {
		throw new UnsupportedOperationException();
	}

	public Query setString(String name, String value) {
		throw new UnsupportedOperationException();
	}

	public Query setText(int position, String value) {
		throw new UnsupportedOperationException();
	}

	public Query setText(String name, String value) {
		throw new UnsupportedOperationException();
	}

	public Query setTime(int position, Date value) {
		throw new UnsupportedOperationException();
	}

	public Query setTime(String name, Date value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Timeout is refused; getTimeout below throws as well.
	 */
	public Query setTimeout(int timeout) {
		throw new UnsupportedOperationException();
	}

	public Query setTimestamp(int position, Date value) {
		throw new UnsupportedOperationException();
	}

	public Query setTimestamp(String name, Date value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * uniqueResult is refused even though list works, so a caller expecting one row must take it
	 * from list().
	 */
	public Object uniqueResult() throws HibernateException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Getters for cache mode, cache region, fetch size, flush mode and timeout all throw, matching
	 * their refused setters.
	 */
	public CacheMode getCacheMode() {
		throw new UnsupportedOperationException();
	}

	public String getCacheRegion() {
		throw new UnsupportedOperationException();
	}

	public Integer getFetchSize() {
		throw new UnsupportedOperationException();
	}

	public FlushMode getFlushMode() {
		throw new UnsupportedOperationException();
	}

	public Integer getTimeout() {
		throw new UnsupportedOperationException();
	}

	/**
	 * A constant, since setCacheable throws and caching can never be turned on through this
	 * delegate.
	 */
	public boolean isCacheable() {
		return false;
	}

	/**
	 * Throws even though setMaxResults forwards, so paging values set here can be written but not
	 * read back.
	 */
	public Integer getMaxResults() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Same as getMaxResults: the offset passed to setFirstResult cannot be read back.
	 */
	public Integer getFirstResult() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Lock options are not held, since setLockOptions throws.
	 */
	public LockOptions getLockOptions() {
		throw new UnsupportedOperationException();
	}

	public String getComment() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Query hints are refused, so nothing is added to the criteria.
	 */
	public Query addQueryHint(String hint) {
		throw new UnsupportedOperationException();
	}
	
}

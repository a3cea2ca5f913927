package gov.va.med.cds.persistence.hibernate;

import java.util.Map;

import org.hibernate.Query;

/**
 * Interface to bind the filter parameters extracted from the EntryFilter instance to a Hibernate query instance. Defined
 * parameters will be substituted with corresponding placeholders in the template query. Any parameter not defined will
 * remain as an unbound parameter with the default value defined in the template. If a parameter is defined to be null,
 * it WILL be bound to null.
 * 
 */
public interface QueryParameterBinderInterface
{
	/**
	 * Constructs and sets all parameters defined by the passed map onto the passed query. User Type is also
	 * passed and applied in the binding.
	 * 
	 * @param query query object
	 * @param queryParameterMap contains parameter name, value pairs
	 * @param userType used to define PIT queries
	 * @return Hibernate query instance having all of the parameters defined bound, and all other parameters unbound
	 *         having default values defined in the query name defined.
	 * 
	 */
	Query bindQueryParameters(final Query query, final Map<String, Object> queryParameterMap, final Class<?> userType);
}

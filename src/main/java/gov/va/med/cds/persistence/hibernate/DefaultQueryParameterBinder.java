/*
 * Binds each map entry to the Hibernate query parameter with the same name, picking the binding by
 * value type, and returns the same query.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.persistence.hibernate.common.PointInTime;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.hibernate.Query;
import org.hibernate.TypeHelper;
import org.hibernate.internal.TypeLocatorImpl;
import org.hibernate.type.TypeResolver;

/**
 * Binds parameters from a map to a query
 */
public class DefaultQueryParameterBinder
		implements
			QueryParameterBinderInterface {

	@SuppressWarnings("unchecked")
	@Override
	public Query bindQueryParameters(Query query,
			Map<String, Object> queryParametersMap, Class<?> pointInTimeUserType) {
		for (String parameterName : queryParametersMap.keySet()) {
			Object parameterValue = queryParametersMap.get(parameterName);
			// Both PointInTime classes are bound with a custom Hibernate type built from
			// pointInTimeUserType, configured with setValues=numericOnly.
			if (parameterValue instanceof PointInTime
					|| parameterValue instanceof gov.va.med.cds.template.generated.basedatatypes.PointInTime) {
				Properties userTypeProperties = new Properties();
				userTypeProperties.setProperty("setValues", "numericOnly");
				TypeHelper typeHelper = new TypeLocatorImpl(new TypeResolver());
				query.setParameter(parameterName, parameterValue, typeHelper
						.custom(pointInTimeUserType, userTypeProperties));
			} else if (parameterValue instanceof Map) {
				Map<String, Object> complexParam = (Map<String, Object>) parameterValue;
				// A nested map is flattened into the same query, so its entries are bound by their
				// own keys and the outer key is not used as a parameter name.
				bindQueryParameters(query, complexParam, pointInTimeUserType);
			} else if (parameterValue instanceof Collection) {
				// Collections are bound as parameter lists, as used for IN clauses.
				query.setParameterList(parameterName,
						(Collection<?>) parameterValue);
			} else {
				query.setParameter(parameterName, parameterValue);
			}
		}
		return query;
	}

}

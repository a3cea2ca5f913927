package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.persistence.hibernate.common.PointInTime;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hibernate.Query;
import org.hibernate.TypeHelper;
import org.hibernate.internal.TypeLocatorImpl;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.TypeResolver;

/**
 * Class that binds parameters to a hibernate Query object. This implementation returns a null hibernate query
 * parameter value for optional query parameter names not represented by actual values.
 * This is appropriate in cases where the query has a condition that looks like:
 * :_optional_parameter is null or :parameter 
 * 
 */
public class OptionalParameterQueryParameterBinder implements QueryParameterBinderInterface {
	private final static String OPTIONAL_PARAM_START = "_optional_";
	private final static String OPTIONAL_PARAM_START_NULL = "_optional_null_";
	/**
	 * Binds the parameters from the map to the query's named parameters.
	 * 
	 * @param query
	 * @param queryParametersMap
	 * @param pointInTimeUserType
	 * @return query with parameters set
	 */
	@Override
	public Query bindQueryParameters(final Query query, final Map<String,Object> queryParametersMap, final Class<?>  pointInTimeUserType) {
		// Every named parameter in the query is bound on each call, either to a value or to a
		// typed null.
		List<String> queryBindVars = Arrays.asList(query.getNamedParameters());
		for (String bindVarName : queryBindVars) {
			// Lookup strips the first "_optional_", so "_optional_status" reads key "status"; a
			// key that is present but null is still bound as null.
			if(containsKey(queryParametersMap, bindVarName)){
				String parameterMapKey = getParameterName(bindVarName);
				Object parameterValue = queryParametersMap.get(parameterMapKey);
				// Either PointInTime class is bound through the supplied user type, configured
				// with setValues=numericOnly.
				if(parameterValue instanceof PointInTime || parameterValue instanceof gov.va.med.cds.template.generated.basedatatypes.PointInTime){
					Properties userTypeProperties = new Properties();
					userTypeProperties.setProperty("setValues", "numericOnly");
					TypeHelper typeHelper = new TypeLocatorImpl(new TypeResolver());
					query.setParameter(bindVarName, parameterValue, typeHelper.custom(pointInTimeUserType, userTypeProperties));
				}else{
					if(parameterValue instanceof Map){
						// The map's entries join the other parameters, and all are bound again
						// from them, so none bound before is lost to null.
						Map<String, Object> complexParam = new HashMap<String, Object>(queryParametersMap);
						complexParam.remove(parameterMapKey);
						complexParam.putAll((Map<String, Object>) parameterValue);
						return bindQueryParameters(query, complexParam, pointInTimeUserType);
					}else{ 
						if(parameterValue instanceof Collection){
							query.setParameterList(bindVarName, (Collection) parameterValue);
						}else{ 
							query.setParameter(bindVarName, parameterValue);
						}
					}
				}
			}else if(bindVarName.startsWith(OPTIONAL_PARAM_START_NULL) && optionalParameterHasValue(bindVarName, queryParametersMap)){
				query.setParameter(bindVarName, 1);
			}else{
				// Typed as STRING, so a condition such as ":_optional_x is null" can be evaluated
				// with no value supplied.
				query.setParameter(bindVarName, null, StandardBasicTypes.STRING);
			}
		}
		return query;
	}

	private boolean optionalParameterHasValue(String bindVarName, Map<String, Object> queryParametersMap) {
		String parameterName = bindVarName.replaceFirst(OPTIONAL_PARAM_START_NULL, "");
		return queryParametersMap.get(parameterName) != null; 
	}

	private boolean containsKey(Map<String, Object> queryParametersMap, String bindVarName) {
		String parameterName = getParameterName(bindVarName);
		return queryParametersMap.containsKey(parameterName);
	}

	private String getParameterName(String bindVarName) {
		return bindVarName.replaceFirst(OPTIONAL_PARAM_START, "");
	}
	
}

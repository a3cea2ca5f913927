/*
 * Builds the ordered map of named query parameters for an entry filter. Record identifiers, if
 * present, are added; otherwise start and end dates may be added through required transformers.
 * The filter's additional parameters follow, and the xpath filter pair comes last. Because a
 * LinkedHashMap keeps insertion order and a later put replaces an earlier one, a key added later
 * overwrites one added earlier.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.filter.ParameterMapInterface;
import gov.va.med.cds.filter.QueryParameter;
import gov.va.med.cds.persistence.PersistenceException;

import java.util.LinkedHashMap;
import java.util.Map;

/** 
 * Processes EntryFilter and creates collection of named parameters
 *
 */
public class LegacyFilterParameterExtractor implements FilterParameterExtractorInterface {

	public Map<String, Object> extractNamedParameters(Map<String,QueryParameterTransformerInterface> parameterTransformerMap, EntryFilterInterface entryFilter) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		
		// To support being able to request specific records, the record identifiers are 
		// optional.
		if (entryFilter.hasRecordIdentifiers()) {
			// Record identifiers win over dates; a transformer for them is optional, and without
			// one the raw identifiers are stored under "recordIdentifiers".
			QueryParameterTransformerInterface parameterTransformer = parameterTransformerMap.get("recordIdentifiers");
			if(parameterTransformer != null){
				parameterTransformer.transformAndSetParameter("recordIdentifiers", entryFilter.getRecordIdentifiers(), params);
			}else{
				params.put("recordIdentifiers", entryFilter.getRecordIdentifiers());
			}
		} else if (entryFilter.useDates()){
			// Dates are used only without record identifiers, and both transformers must be
			// configured, else a PersistenceException names the missing key.
			QueryParameterTransformerInterface startParamTransformer = parameterTransformerMap.get("startDate");
			if(startParamTransformer == null){
				throw new PersistenceException(ErrorCodeEnum.PARAMETER_TRANSFORMER_EXPECTED_ERROR, "startDate");
			}else{
				startParamTransformer.transformAndSetParameter("startDate", entryFilter.getStartDate(), params);
			}
			
			QueryParameterTransformerInterface endParamTransformer = parameterTransformerMap.get("endDate");
			if(endParamTransformer == null){
				throw new PersistenceException(ErrorCodeEnum.PARAMETER_TRANSFORMER_EXPECTED_ERROR, "endDate");
			}else{
				endParamTransformer.transformAndSetParameter("endDate", entryFilter.getEndDate(), params);
			}
		}
		
		// Add additional parameters if provided; map values are flattened into the parameters
		ParameterMapInterface parameterMap = entryFilter.getAdditionalParametersMap();
		if (parameterMap != null) {
			for (String filterParameterName : parameterMap.getFilterParameterNames()) {
				QueryParameter<?> queryParameter = parameterMap.getParameterValue(filterParameterName);
				if (queryParameter == null) { 
					// A name listed in the map with no value is an error and not skipped.
					throw new PersistenceException(ErrorCodeEnum.INVALID_OR_UNEXPECTED_QUERY_PARAM, filterParameterName); 
				}
				Object parameterValue = queryParameter.getValue();
				 
				if (parameterValue instanceof Map) {
					// A map value is flattened: a value {low=1, high=5} adds keys low and high,
					// not the parameter's own name. Each key is cast to String, and a non-String
					// key throws ClassCastException.
					Map map = (Map<String, Object>) parameterValue;
					for (Object key : map.keySet()) {
						params.put((String) key, map.get(key));
					}
				} else {
					params.put(filterParameterName, parameterValue);
				}
			}
		}
		
		if (entryFilter.containsXpathFilterExpression()) {
			// Both the expression and its namespace are put together, and they are put last, so
			// they replace any same-named keys added earlier.
			params.put("xpathFilterExpression", entryFilter.getXpathFilterExpression());
			params.put("xpathFilterExpressionNamespace", entryFilter.getXpathFilterExpressionNamespace());
		}
		return params;
	}
}

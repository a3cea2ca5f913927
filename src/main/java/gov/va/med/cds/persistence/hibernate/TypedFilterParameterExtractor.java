/*
 * Turns an entry filter into a map of named query parameters. Record identifiers take precedence
 * over the start and end dates, so only one of the two appears. Additional filter parameters and
 * an optional XPath expression with its namespace are then added. Transformers are looked up by
 * parameter name in the given map: the identifier one is optional, the date ones are mandatory
 * when dates are used, and "anyDate" is used for every dateRange parameter.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.filter.ParameterMapInterface;
import gov.va.med.cds.filter.QueryParameter;
import gov.va.med.cds.persistence.PersistenceException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TypedFilterParameterExtractor implements FilterParameterExtractorInterface {

	@Override
	public Map<String,Object> extractNamedParameters(
			Map<String, QueryParameterTransformerInterface> parameterTransformerMap,
			EntryFilterInterface entryFilter) {
		
		Map<String,Object> params = new HashMap<String,Object>();
		
		// record identifiers take precedence over the date range
		if (entryFilter.hasRecordIdentifiers()){
			
			// When no transformer is configured, the identifier collection is stored as it is,
			// under "recordIdentifiers".
			QueryParameterTransformerInterface parameterTransformer = parameterTransformerMap.get("recordIdentifiers");
			
			// set the list as a parameter directly if no parameter transformation is indicated
			if (parameterTransformer != null){
				parameterTransformer.transformAndSetParameter("recordIdentifiers", 
																entryFilter.getRecordIdentifiers(), params);
			}else{
				params.put("recordIdentifiers", entryFilter.getRecordIdentifiers());
			}
			
		}else if (entryFilter.useDates()){

			// Set date parameters into parameters through the required
			// date parameter transformers
			
			// start date
			QueryParameterTransformerInterface startParamTransformer = parameterTransformerMap.get("startDate");
			
			// A missing start or end transformer throws PersistenceException naming the parameter,
			// so the date range is never passed on untransformed.
			if (startParamTransformer == null){
				throw new PersistenceException(ErrorCodeEnum.PARAMETER_TRANSFORMER_EXPECTED_ERROR, "startDate");
			}			
			startParamTransformer.transformAndSetParameter("startDate", entryFilter.getStartDate(), params);

			// end date
			QueryParameterTransformerInterface endParamTransformer = parameterTransformerMap.get("endDate");
			
			if (endParamTransformer == null){
				throw new PersistenceException(ErrorCodeEnum.PARAMETER_TRANSFORMER_EXPECTED_ERROR, "endDate");
			}			
			endParamTransformer.transformAndSetParameter("endDate", entryFilter.getEndDate(), params);
		}
		
		ParameterMapInterface parameterMap = entryFilter.getAdditionalParametersMap();
		
		if (parameterMap != null){
			
			// Fetched once before the loop and used only for dateRange parameters, to convert
			// their begin and end values.
			QueryParameterTransformerInterface dateTransformer = parameterTransformerMap.get("anyDate");

			for (String filterParameterName : parameterMap.getFilterParameterNames()){
				
				QueryParameter<?> queryParameter = parameterMap.getParameterValue(filterParameterName);

				// A listed name with no value is rejected rather than skipped.
				if (queryParameter == null){
					
					throw new PersistenceException(ErrorCodeEnum.INVALID_OR_UNEXPECTED_QUERY_PARAM, filterParameterName);
					
				}else if ("dateRange".equals(queryParameter.getType())){
					
					// All dateRange parameters are grouped under one nested "dateRanges" map,
					// which is created on first use. For example, a parameter named "visit" with
					// begin b and end e becomes params["dateRanges"]["visit"] = {begin:
					// transform(b), end: transform(e)}.
					Map<String, Object> dateRangesMap = (Map) params.get("dateRanges");
					
					if (dateRangesMap == null){
						dateRangesMap = new HashMap<String,Object>();
						params.put("dateRanges", dateRangesMap);
					}
					
					Map<String,Calendar> dateRange = (Map<String,Calendar>)queryParameter.getValue();
					
					Map<String,Object> paramsMap = new HashMap<String,Object>();
					
					paramsMap.put("begin", dateTransformer.transform(dateRange.get("begin")));
					paramsMap.put("end", dateTransformer.transform(dateRange.get("end")));
					
					dateRangesMap.put(queryParameter.getName(), paramsMap);
					
				}else {
					
					// Stored under the parameter's own name, so a key set earlier, such as
					// "startDate", is replaced if the names match.
					params.put(queryParameter.getName(), queryParameter.getValue());
				}				
			}
		}
		
		// add xpath filters if indicated in filter
		if (entryFilter.containsXpathFilterExpression()){
			// The expression and its namespace are always added together, so the query sees both
			// or neither.
			params.put("xpathFilterExpression", entryFilter.getXpathFilterExpression());
			params.put("xpathFilterExpressionNamespace", entryFilter.getXpathFilterExpressionNamespace());
		}
		
		return params;
	}
}

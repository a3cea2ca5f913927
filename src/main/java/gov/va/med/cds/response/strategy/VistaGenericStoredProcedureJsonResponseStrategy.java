package gov.va.med.cds.response.strategy;

import gov.va.med.cds.filter.EntryFilterInterface;

import com.jayway.jsonpath.JsonPath;

import org.json.JSONObject;

/**
 * Filters an RPC's JSON response with the entry filter's JSONPath query.
 */
public class VistaGenericStoredProcedureJsonResponseStrategy {

	/**
	 * @return what the query selects, as JSON text (a single value too)
	 */
	public String processJsonFilter(String json, EntryFilterInterface entryFilter) {
		// An indefinite path selects a list; a definite path selects a single value.
		Object selected = JsonPath.parse(json).read(entryFilter.getJsonPathQuery());
		// A single string comes back quoted.
		return JSONObject.valueToString(selected);
	}
}

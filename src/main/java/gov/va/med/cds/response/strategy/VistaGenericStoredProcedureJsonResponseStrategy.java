package gov.va.med.cds.response.strategy;

import gov.va.med.cds.filter.EntryFilterInterface;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;

/**
 * Filters an RPC's JSON response with the entry filter's JSONPath query.
 */
public class VistaGenericStoredProcedureJsonResponseStrategy {

	/**
	 * @return what the query selects, as JSON text
	 */
	public String processJsonFilter(String json, EntryFilterInterface entryFilter) {
		Configuration configuration = Configuration.defaultConfiguration();
		Object selected = JsonPath.using(configuration).parse(json).read(entryFilter.getJsonPathQuery());
		return configuration.jsonProvider().toJson(selected);
	}
}

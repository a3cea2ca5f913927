/*
 * Tests the single-response strategy that wraps a stored procedure's output in a
 * genericObservation element. For the json command the output is filtered by the entry filter's
 * JSON-path query. For the xml command it is either converted to JSON or passed through as sent,
 * depending on the toJson parameter.
 */
package gov.va.med.cds.response.strategy;

import static org.junit.Assert.assertEquals;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.filter.ParameterMapInterface;
import gov.va.med.cds.filter.QueryParameter;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.junit.Test;

public class VistaGenericStoredProcedureSingleResponseStrategyTest {

	@Test
	public void jsonIsFilteredByTheQueryAndXmlTurnedIntoJson() throws Exception {
		VistaGenericStoredProcedureSingleResponseStrategy strategy = new VistaGenericStoredProcedureSingleResponseStrategy();
		strategy.setJsonFilterStrategy(new VistaGenericStoredProcedureJsonResponseStrategy());
		strategy.setXmlToJsonStrategy(new VistaGenericStoredProcedureXmlResponseStrategy());
		// Maps the domain ALLERGY to the xml response type; the filters below pass the domain in
		// lower case, as allergy.
		strategy.setLinkDomainToResponseTypeOfRPC(Collections.singletonMap("ALLERGY", "xml"));

		// The output comes as a list of string pieces that together form one JSON document. The
		// query keeps n of the items whose v is above 1, so only b, giving ["b"]. The last
		// argument, 500, becomes the patient's assigningFacility.
		Element json = strategy.formatResponse(Arrays.asList("{\"items\":[{\"n\":\"a\",\"v\":1},", "{\"n\":\"b\",\"v\":2}]}"),
				"1012V", filter("$.items[?(@.v > 1)].n", "command", "json"), "500");
		assertEquals("[\"b\"]", json.valueOf("genericObservation/observationValue"));
		assertEquals("500", json.valueOf("genericObservation/patient/identifier/assigningFacility"));

		// With toJson set to true the XML becomes JSON, here {"allergy":{"name":"dust"}}. The
		// facility argument may be null here.
		Element xml = strategy.formatResponse(Arrays.asList("<allergy><name>dust</name></allergy>"), "1012V",
				filter(null, "command", "xml", "domain", "allergy", "toJson", "true"), null);
		assertEquals("{\"allergy\":{\"name\":\"dust\"}}", xml.valueOf("genericObservation/observationValue"));
		// Without toJson the XML is returned exactly as sent.
		Element asSent = strategy.formatResponse(Arrays.asList("<allergy><name>dust</name></allergy>"), "1012V",
				filter(null, "command", "xml", "domain", "allergy"), null);
		assertEquals("<allergy><name>dust</name></allergy>", asSent.valueOf("genericObservation/observationValue"));
	}

	/**
	 * Builds an entry filter from a JSON-path query and parameters given as alternating names and
	 * values. An odd count of parameters runs past the array end.
	 */
	private static EntryFilterInterface filter(String jsonPathQuery, String... parameters) {
		Map<String, QueryParameter<String>> values = new HashMap<String, QueryParameter<String>>();
		for (int i = 0; i < parameters.length; i += 2) {
			QueryParameter<String> parameter = new QueryParameter<String>();
			parameter.setValue(parameters[i + 1]);
			values.put(parameters[i], parameter);
		}
		// The parameter-map proxy answers any call with the QueryParameter stored under its first
		// argument, so lookups by name work whatever the method.
		ParameterMapInterface parameterMap = (ParameterMapInterface) Proxy.newProxyInstance(
				ParameterMapInterface.class.getClassLoader(), new Class[] { ParameterMapInterface.class },
				(proxy, method, args) -> values.get(args[0]));
		// The filter proxy returns the query for getJsonPathQuery and the parameter map for every
		// other method.
		return (EntryFilterInterface) Proxy.newProxyInstance(EntryFilterInterface.class.getClassLoader(),
				new Class[] { EntryFilterInterface.class },
				(proxy, method, args) -> method.getName().equals("getJsonPathQuery") ? jsonPathQuery : parameterMap);
	}
}

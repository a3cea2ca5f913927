package gov.va.med.cds.response.strategy;

import org.json.XML;

/**
 * Turns an RPC's XML response into JSON text.
 */
public class VistaGenericStoredProcedureXmlResponseStrategy {

	public String convertToJson(String xml) {
		// Attributes become keys, and repeated elements become JSON arrays.
		return XML.toJSONObject(xml).toString();
	}
}

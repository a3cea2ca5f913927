/*
 * Checks that configured repeated children are gathered into a new wrapper element within each
 * parent. The configuration maps a template id to pairs of an XPath and a wrapper name.
 */
package gov.va.med.cds.util;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

public class NestedElementWrapperUtilTest {

	/**
	 * Each observation's qualifiers go into one wrapper of that observation, where the first one was;
	 * a template without configuration is left as it is.
	 */
	@Test
	public void wrapsRepeatedChildrenPerParent() throws Exception {
		// The first observation has two qualifiers with a value between them; the second has a
		// single qualifier.
		String xml = "<ClinicalData><patient><patientEnteredVitalSigns>"
				+ "<patientEnteredVitalSign><vitalSignObservation><type>BP</type><qualifiers>a</qualifiers><value>1</value><qualifiers>b</qualifiers></vitalSignObservation></patientEnteredVitalSign>"
				+ "<patientEnteredVitalSign><vitalSignObservation><qualifiers>c</qualifiers></vitalSignObservation></patientEnteredVitalSign>"
				+ "</patientEnteredVitalSigns></patient></ClinicalData>";
		NestedElementWrapperUtil util = new NestedElementWrapperUtil();
		// For VitalsCreate1, the qualifiers under each vitalSignObservation go into a vsoQlfsList.
		util.setNestedElementsMap(Collections.singletonMap("VitalsCreate1",
				Collections.singletonMap("//vitalSignObservation/qualifiers", "vsoQlfsList")));

		Document document = util.addNestedElements(DocumentHelper.parseText(xml), "VitalsCreate1");
		// The wrapper takes the first qualifier's place before value, and the second qualifier
		// moves into it.
		assertEquals("<vitalSignObservation><type>BP</type><vsoQlfsList><qualifiers>a</qualifiers><qualifiers>b</qualifiers></vsoQlfsList><value>1</value></vitalSignObservation>",
				document.selectSingleNode("//patientEnteredVitalSign[1]/vitalSignObservation").asXML());
		// A single qualifier is wrapped as well.
		assertEquals("<vitalSignObservation><vsoQlfsList><qualifiers>c</qualifiers></vsoQlfsList></vitalSignObservation>",
				document.selectSingleNode("//patientEnteredVitalSign[2]/vitalSignObservation").asXML());

		// A template id missing from the map leaves the document unchanged, compared as serialized
		// XML.
		assertEquals(DocumentHelper.parseText(xml).asXML(), util.addNestedElements(DocumentHelper.parseText(xml), "OtherCreate1").asXML());
	}
}

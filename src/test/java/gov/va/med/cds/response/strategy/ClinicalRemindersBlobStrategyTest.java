/*
 * Tests two blob response strategies that turn a raw row into a results element; the row holds the
 * stream bytes under stream and the site id under siteID. The reminders strategy reads the stream
 * using tag names given as metadata and fills the reference template once for each reminder. The
 * reference-mapping strategy fills the entry point's template straight from the row's values.
 */
package gov.va.med.cds.response.strategy;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.junit.Test;

public class ClinicalRemindersBlobStrategyTest {

	/**
	 * Reference template whose ${...} placeholders are the stream's column names (IEN, NAME, DUE
	 * DATE, STATUS), plus SITE ID, which the asserts show filled from the row's siteID.
	 */
	private static final String REFERENCE = "<clinicalReminder><recordIdentifier><identity>${IEN}</identity>"
			+ "<namespaceId>${SITE ID}</namespaceId></recordIdentifier><name>${NAME}</name>"
			+ "<reminderDetail><dueDate>${DUE DATE}</dueDate><status>${STATUS}</status></reminderDetail></clinicalReminder>";

	/**
	 * def gives the header columns IEN^NAME and the detail columns DUE DATE^STATUS. Each rem holds
	 * one caret-separated value row; the first also has a detail row, the second does not.
	 */
	private static final String STREAM = "<def><cols>IEN^NAME</cols><dtlCols>DUE DATE^STATUS</dtlCols></def>\n"
			+ "<rem><vals>12^FLU SHOT</vals><dtl>20240101^DUE</dtl></rem>\n<rem><vals>13^EXERCISE</vals></rem>";

	@Test
	public void rowsOfTheStreamFillOneReminderPerIen() throws Exception {
		// Maps each role of the strategy to the tag used in the stream: outerDef, columnDef and
		// dtlColumnDef name the header parts, while outerTag, columnTag and dtlColumnTag name the
		// parts of each reminder.
		Map<String, String> metaData = new HashMap<String, String>();
		metaData.put("outerDef", "def");
		metaData.put("columnDef", "cols");
		metaData.put("dtlColumnDef", "dtlCols");
		metaData.put("outerTag", "rem");
		metaData.put("columnTag", "vals");
		metaData.put("dtlColumnTag", "dtl");
		// LinkedHashMap keeps the entries in the order written. The asserts show the details entry
		// putting reminderDetail under a new details element, while the identifier and name paths
		// are filled in place.
		Map<String, String> structure = new LinkedHashMap<String, String>();
		structure.put("SKIP_ELEMENT_CREATION_ID", "/clinicalReminder/recordIdentifier");
		structure.put("SKIP_ELEMENT_CREATION_NAME", "/clinicalReminder/name");
		structure.put("details", "/clinicalReminder/reminderDetail");
		ClinicalRemindersBlobStrategy strategy = new ClinicalRemindersBlobStrategy();
		strategy.setClinicalRemindersVistaResponseMetaData(metaData);
		strategy.setClinicalRemindersResponseXmlStructure(structure);
		strategy.setReferenceDocumentMap(Collections.singletonMap("ClinicalReminderRead1", REFERENCE));

		// The template id ClinicalReminderRead1 picks the reference from the map, and each rem
		// becomes one clinicalReminder, so two here.
		Element results = strategy.formatResponse(row(STREAM, "500"), "ClinicalReminder", "ClinicalReminderRead1");

		assertEquals(2, results.elements("clinicalReminder").size());
		Element flu = (Element) results.elements().get(0);
		assertEquals("12", flu.valueOf("recordIdentifier/identity"));
		assertEquals("500", flu.valueOf("recordIdentifier/namespaceId"));
		assertEquals("FLU SHOT", flu.elementText("name"));
		assertEquals("20240101", flu.valueOf("details/reminderDetail/dueDate"));
		assertEquals("DUE", flu.valueOf("details/reminderDetail/status"));
		Element exercise = (Element) results.elements().get(1);
		// For the row with no dtl, the expected XML has no details and no namespaceId, only
		// identity 13 and name EXERCISE.
		assertEquals("<clinicalReminder><recordIdentifier><identity>13</identity></recordIdentifier>"
				+ "<name>EXERCISE</name></clinicalReminder>", exercise.asXML());
	}

	@Test
	public void referenceOfTheEntryPointMapsARawRow() throws Exception {
		ReferenceMappingVistaResponseBlobStrategy strategy = new ReferenceMappingVistaResponseBlobStrategy();
		strategy.setReferenceDocumentMap(Collections.singletonMap("PatientAlert",
				"<patientAlert><site>${siteID}</site><text>${stream}</text><missing>${params}</missing></patientAlert>"));

		// The entry point PatientAlert selects the template. The stream bytes come back as text
		// with the ü intact, siteID fills site, and the element whose placeholder params has no
		// row key is left out entirely.
		Element results = strategy.formatResponse(row("alert ü", "500"), "PatientAlert", "AlertRead1");

		assertEquals("<results><patientAlert><site>500</site><text>alert ü</text></patientAlert></results>",
				results.asXML());
	}

	/**
	 * Builds a one-row result in the shape the strategies read: the stream as UTF-8 bytes under
	 * stream and the site id under siteID.
	 */
	private static List<Map<String, Object>> row(String stream, String siteId) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("stream", stream.getBytes(StandardCharsets.UTF_8));
		row.put("siteID", siteId);
		return Collections.singletonList(row);
	}
}

/*
 * Runs reads and creates end to end through the synchronous clinical data service bean, against
 * one in-memory H2 database per site. In each database, the VISTA_RPC table maps an RPC name and
 * patient id to a returned stream or a returned error. Before each test, fillSites loads reminders
 * for patient 7 at 500, an error for patient 9 at 640, and a JSON answer for the generic RPC;
 * tests add rows of their own through rpc or direct SQL. Requests are filter XML strings built by
 * filter, and the assertions check the response document with XPath. DB_CLOSE_DELAY=-1 keeps each
 * database open, so rows persist across tests in the same JVM.
 */
package gov.va.med.cds.persistence;

import static org.junit.Assert.assertEquals;

import gov.va.med.cds.clinicaldata.vhim400.ClinicalDataResponseInterface;
import gov.va.med.cds.config.BeanConstantsInterface;
import gov.va.med.cds.persistence.hibernate.LabHibernateDomModelAssembler;
import gov.va.med.cds.persistence.hibernate.ModelAssemblerInterface;
import gov.va.med.cds.request.RequestProcessorInterface;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;

import org.dom4j.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Reads from the two stand-in VistA sites of the test settings, 500 and 640, filled with SQL, and a
 * VistA create that a read returns.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class VistaSiteReadTest {

	/**
	 * The def block declares caret-separated header columns and one detail column. It is followed
	 * by one reminder with a header row and two detail rows.
	 */
	public static final String REMINDERS = "<def><cols>IEN^NAME^STATUS^DUE</cols><dtlCols>TEXT</dtlCols></def>"
			+ "<reminder><hdr>12^FLU SHOT^DUE NOW^3100512</hdr><dtl>Once a year</dtl><dtl>In autumn</dtl></reminder>";

	@Autowired
	private ApplicationContext context;

	/**
	 * rpc deletes before it inserts, so running this before every test still leaves one row per
	 * RPC and patient, even though the databases outlive each test.
	 */
	@Before
	public void fillSites() throws Exception {
		rpc("500", "CDS_CLINICAL_REMINDERS", "7", null, REMINDERS);
		rpc("640", "CDS_CLINICAL_REMINDERS", "9", "error: site 640 is down", null);
		rpc("500", "CDS GENERIC DATA", "7", null, "{\"vitals\":[{\"type\":\"BP\",\"value\":\"120/80\"}]}");
	}

	/**
	 * Opens the database named "vista" plus the site code. Because of DB_CLOSE_DELAY=-1, the
	 * database survives after its last connection closes, so rows written here remain once this
	 * connection is closed. Every call reruns the classpath script site.sql on the connection.
	 */
	static Connection site(String site) throws Exception {
		Connection connection = DriverManager.getConnection("jdbc:h2:mem:vista" + site + ";DB_CLOSE_DELAY=-1", "sa", "");
		connection.createStatement().execute("runscript from 'classpath:/com/intersys/jdbc/site.sql'");
		return connection;
	}

	/**
	 * Replaces the row for one RPC and patient at a site. A non-null error becomes the returned
	 * error and stream becomes the returned body; either may be null. The connection is closed by
	 * try-with-resources.
	 */
	public static void rpc(String site, String rpcName, String patient, String error, String stream) throws Exception {
		try (Connection site0 = site(site)) {
			PreparedStatement delete = site0.prepareStatement("delete from VISTA_RPC where RPC_NAME = ? and PATIENT_ID = ?");
			delete.setString(1, rpcName);
			delete.setString(2, patient);
			delete.execute();
			PreparedStatement insert = site0.prepareStatement(
					"insert into VISTA_RPC (RPC_NAME, PATIENT_ID, RETURN_ERROR, STREAM, SITE_ID) values (?, ?, ?, ?, ?)");
			insert.setString(1, rpcName);
			insert.setString(2, patient);
			insert.setString(3, error);
			insert.setString(4, stream);
			insert.setString(5, site);
			insert.execute();
		}
	}

	/**
	 * sitesAndPatients holds pairs of facility then identity. For example, ("500","7","640","9")
	 * gives two resolvedIdentifiers, while an odd count throws ArrayIndexOutOfBoundsException on
	 * the last pair. The parameters string is inserted verbatim inside entryPointFilter, after the
	 * domainEntryPoint element.
	 */
	static String filter(String entryPoint, String parameters, String... sitesAndPatients) {
		StringBuilder patients = new StringBuilder();
		for (int i = 0; i < sitesAndPatients.length; i += 2) {
			patients.append("<resolvedIdentifiers><assigningAuthority>USVHA</assigningAuthority><assigningFacility>")
					.append(sitesAndPatients[i]).append("</assigningFacility><identity>").append(sitesAndPatients[i + 1])
					.append("</identity></resolvedIdentifiers>");
		}
		return "<filter:filter xmlns:filter=\"filter\"><filterId>SINGLE_PATIENT_ALL_DATA_FILTER</filterId><patients>"
				+ patients + "</patients><entryPointFilter><domainEntryPoint>" + entryPoint + "</domainEntryPoint>"
				+ parameters + "</entryPointFilter></filter:filter>";
	}

	/**
	 * Fetches the service bean from the shared test context on each call.
	 */
	RequestProcessorInterface processor() {
		return (RequestProcessorInterface) context.getBean(BeanConstantsInterface.CLINICAL_DATA_SERVICE_SYNCHRONOUS_BEAN_ID);
	}

	Document read(String templateId, String filter) {
		// The filter id passed here matches the filterId element that filter writes.
		return processor().readClinicalData(templateId, filter, "SINGLE_PATIENT_ALL_DATA_FILTER", "r1");
	}

	@Test
	public void clinicalRemindersOfEverySiteWithTheErrorOfASiteThatFails() {
		// Site 640's row carries an error, so the response holds site 500's reminder together with
		// one warning whose code marks a failed data source.
		Document response = read("ClinicalReminderRead1", filter("ClinicalReminder", "", "500", "7", "640", "9"));
		assertEquals("FLU SHOT", response.valueOf("//patient/clinicalReminder/name"));
		assertEquals("500", response.valueOf("//clinicalReminder/recordIdentifier/assigningFacility"));
		// detail[2] checks that detail rows keep their order from the stream.
		assertEquals("In autumn", response.valueOf("//clinicalReminder/details/detail[2]"));
		assertEquals("1", response.valueOf("count(//errorSection/warnings/warning)"));
		assertEquals("READ_REQUEST_DATA_SOURCE_FAILURE", response.valueOf("//errorSection//errorCode"));
	}

	@Test
	public void genericRpcAnswerFilteredByItsJsonPath() {
		// The path selects the first vitals entry's value. The result is JSON text, so the
		// asserted string keeps its quotes.
		Document response = read("GenericObservationRead1", filter("GenericObservation",
				"<jsonPathQuery>$.vitals[0].value</jsonPathQuery><additionalParameters><parameter name=\"command\">json</parameter>"
						+ "</additionalParameters>", "500", "7"));
		assertEquals("\"120/80\"", response.valueOf("//genericObservation/observationValue"));
		assertEquals("7", response.valueOf("//genericObservation/patient/identifier/identity"));
	}

	/** The RPC is sent every identifier of the patient at the site, also one that occurs inside another. */
	@Test
	public void genericRpcAnswersOfEveryIdentifierAtASite() throws Exception {
		// Adds patient 17 at site 500, whose id contains "7", next to the row for patient 7 from
		// fillSites.
		rpc("500", "CDS GENERIC DATA", "17", null, "{\"pulse\":64}");
		Document response = read("GenericObservationRead1", filter("GenericObservation",
				"<additionalParameters><parameter name=\"command\">json</parameter></additionalParameters>", "500", "17", "500", "7"));
		// The two identities at one site are joined with a tilde in the order the filter lists
		// them. The two answers are concatenated in that same order.
		assertEquals("17~7", response.valueOf("//genericObservation/patient/identifier/identity"));
		assertEquals("{\"vitals\":[{\"type\":\"BP\",\"value\":\"120/80\"}]}{\"pulse\":64}", response.valueOf("//genericObservation/observationValue"));
	}

	@Test
	public void observationCreatedAtItsSiteIsWhatTheReadReturns() {
		// Creates an observation for patient 8 at facility 640. The read that follows asks site
		// 640 for patient 8 and expects the value just written.
		Document created = createObservation("<assigningFacility>640</assigningFacility><assigningAuthority>USVHA</assigningAuthority>");
		assertEquals("640", created.valueOf("//genericObservation/patient/identifier/assigningFacility"));
		Document response = read("GenericObservationRead1", filter("GenericObservation",
				"<additionalParameters><parameter name=\"command\">json</parameter></additionalParameters>", "640", "8"));
		assertEquals("{\"pulse\":72}", response.valueOf("//genericObservation/observationValue"));
	}

	/** A patient identifier without its authority or facility is a validation error of the create. */
	@Test
	public void observationWhoseIdentifierLacksAPartIsNotCreated() {
		// Each create leaves out one part of the identifier, and each omission yields its own
		// error code.
		assertEquals("PATIENT_ID_MISSING_ASSIGNING_AUTHORITY", createObservation("<assigningFacility>640</assigningFacility>")
				.valueOf("//errorSection/errors/error/errorCode"));
		assertEquals("PATIENT_ID_MISSING_ASSIGNING_FACILITY", createObservation("<assigningAuthority>USVHA</assigningAuthority>")
				.valueOf("//errorSection/errors/error/errorCode"));
	}

	/**
	 * The body's templateId matches the template argument. Every call reuses request id c1.
	 */
	private Document createObservation(String facilityAndAuthority) {
		return processor().createClinicalData("<clinicaldata:ClinicalData xmlns:clinicaldata=\"clinicaldata\">"
				+ "<templateId>GenericObservationCreate1</templateId><requestId>c1</requestId><patient><genericObservation>"
				+ "<patient><identifier><identity>8</identity>" + facilityAndAuthority + "</identifier></patient>"
				+ "<observationValue>{\"pulse\":72}</observationValue></genericObservation></patient></clinicaldata:ClinicalData>",
				"GenericObservationCreate1", "c1");
	}

	@Test
	public void labTestsOfEverySiteWithTheSiteOffsetOnTheirTimes() throws Exception {
		// The lookup rows are shared by both sites. The string ends with an open insert into
		// LAB_TEST_PROMISE, so each site appends its own value rows.
		String lookups = "insert into LAB_TEST values (2, 1), (4, 1); insert into INSTITUTION values (1, '500', 'ALBANY');"
				+ "insert into LAB_TEST_SPECIMEN values (2, 70, 'mg/dL', '70', '110'), (4, 70, 'mmol/L', '136', '145');"
				+ "insert into NEW_PERSON values (101, 'LABTECH,ANNA'), (102, 'CHEMIST,BOB');"
				+ "insert into LOINC values (2345, '2345-7', 'GLUCOSE SERPL-MCNC', '84');"
				+ "insert into LAB_TEST_PROMISE (PATIENT_ID, SITE_ID, ORDERING_PROVIDER, RESULTS, LAB_GLOBAL, OBSERVATION_DATE, "
				+ "VERIFIER, SPECIMEN, ACCESSION) values ";
		try (Connection site500 = site("500"); Connection site640 = site("640")) {
			// Site 500 gets two promises for patient 7; the second has an observation date earlier
			// than the filter's startDate. Site 640 gets one promise. The count of 2 asserted
			// below expects the older promise to be left out.
			site500.createStatement().execute(lookups + "('7', '500', 'SMITH,JOHN A', '5.2^2^GLUCOSE,140^4^SODIUM', '^LR(1,\"CH\",6759487.8969,2)="
					+ "\"5.2^H^1!83!84!2345^102^!3.5!5.0!2.0!8.0!!!mg/dL\"', '3240512.103', '101', '70', 'CH 0512 7'),"
					+ "('7', '500', null, '99^4^SODIUM', null, '3190101', '101', '70', 'CH 0101 1')");
			site640.createStatement().execute(lookups + "('9', '640', null, '150^4^SODIUM', null, '3240601.08', '101', '70', 'CH 0601 2')");
		}

		Document response = read("LabChemHemRead1", filter("LabTestPromise", "<startDate>2024-01-01</startDate>", "500", "7", "640", "9"));
		assertEquals("2", response.valueOf("count(//patient/labTestPromise)"));
		String site500 = "//labTestPromise[recordIdentifier/assigningFacility='500']";
		assertEquals("SMITH", response.valueOf(site500 + "/orderingProvider/family"));
		String glucose = site500 + "//chemistryResult[observationValue='5.2']";
		// The literal carries site 500's offset, -0500, after the formatted time. The literal for
		// site 640 below carries no offset.
		assertEquals("20240512103000-0500", response.valueOf(glucose + "/observationDate/literal"));
		assertEquals("H", response.valueOf(glucose + "/valueInterpretation"));
		// The asserted range 3.5-5.0 and verifier CHEMIST,BOB match values in the lab global text.
		// They do not match the specimen row's 70-110 or the VERIFIER column's person 101.
		assertEquals("2345-7 GLUCOSE SERPL-MCNC 3.5-5.0 CHEMIST,BOB ALBANY", response.valueOf("concat(" + glucose
				+ "/testIdentifier/code, ' ', " + glucose + "/testIdentifier/displayText, ' ', " + glucose + "/referenceRange, ' ', "
				+ glucose + "/verifier/displayText, ' ', " + glucose + "/performingOrganization/displayText)"));
		assertEquals("2345-7", response.valueOf(site500 + "//labTest[1]/orderedTestCode/code"));
		String sodium = "//labTestPromise[recordIdentifier/assigningFacility='640']//chemistryResult";
		// The site 640 sodium row has no lab global text. Its asserted units match specimen row 4
		// and its verifier matches person 101 in the VERIFIER column; the value 150 is above that
		// row's 136-145 range, and the interpretation is H.
		assertEquals("20240601080000 H mmol/L LABTECH,ANNA SODIUM", response.valueOf("concat(" + sodium + "/observationDate/literal, ' ', "
				+ sodium + "/valueInterpretation, ' ', " + sodium + "/observationUnits/code, ' ', " + sodium + "/verifier/displayText, ' ', "
				+ sodium + "/testIdentifier/displayText)"));
		// valueOf returns an empty string for a missing node, so this asserts that the result has
		// no criticalLow.
		assertEquals("", response.valueOf(sodium + "/criticalLow"));
	}

	/** A removal depth of two takes away the grandparent of an empty element, the result of units without a code. */
	@Test
	public void labResultWithoutUnitsIsRemovedAtDepthTwo() throws Exception {
		try (Connection site640 = site("640")) {
			// merge adds the lookup rows or replaces existing ones with the same key, so rerunning
			// this test does not hit key clashes. Specimen 6 has null units.
			site640.createStatement().execute("merge into LAB_TEST values (6, 1); merge into LAB_TEST_SPECIMEN values (6, 70, null, '3', '5');"
					+ "insert into LAB_TEST_PROMISE (PATIENT_ID, SITE_ID, RESULTS, OBSERVATION_DATE, VERIFIER, SPECIMEN) values ('12', '640', '4.1^6^POTASSIUM', '3240601', '101', '70')");
		}
		// The strategy bean is shared across the context. Its assembler is swapped only inside the
		// try and restored in finally; without that restore, later reads would use this test's
		// assembler.
		AbstractQueryStrategy strategy = context.getBean("labTestPromiseQueryStrategy", AbstractQueryStrategy.class);
		ModelAssemblerInterface shipped = strategy.getModelAssembler();
		LabHibernateDomModelAssembler assembler = new LabHibernateDomModelAssembler();
		assembler.setClinicalDataResponse(context.getBean("clinicalDataResponse", ClinicalDataResponseInterface.class));
		// This assembler has no other removals and a single rule: an empty observationUnits/code
		// is removed at depth 2.
		assembler.setRemoves(Collections.<String>emptyList());
		assembler.setEmptyElementsToBeRemovedMap(Collections.singletonMap("//chemistryResult/observationUnits/code", "2"));
		strategy.setModelAssembler(assembler);
		try {
			Document response = read("LabChemHemRead1", filter("LabTestPromise", "<startDate>2024-01-01</startDate>", "640", "12"));
			// "1 0" means the labTest keeps its chemistryResults element but no chemistryResult
			// remains under it.
			assertEquals("1 0", response.valueOf("concat(count(//labTest/chemistryResults), ' ', count(//chemistryResult))"));
		} finally {
			strategy.setModelAssembler(shipped);
		}
	}

	@Test
	public void noDataFoundRowEndsTheRowsWithoutAnError() throws Exception {
		// rpc first clears patient 11's rows. A second row then carries the error "no data found."
		// along with a renamed reminder. The assertions expect only the first reminder and no
		// errorSection, so that row's stream is not read and its error is not reported.
		rpc("500", "CDS_CLINICAL_REMINDERS", "11", null, REMINDERS);
		try (Connection site500 = site("500")) {
			PreparedStatement insert = site500.prepareStatement("insert into VISTA_RPC (RPC_NAME, PATIENT_ID, RETURN_ERROR, "
					+ "STREAM, SITE_ID) values ('CDS_CLINICAL_REMINDERS', '11', 'error: no data found.', ?, '500')");
			insert.setString(1, REMINDERS.replace("FLU SHOT", "NOT READ"));
			insert.execute();
		}
		Document response = read("ClinicalReminderRead1", filter("ClinicalReminder", "", "500", "11"));
		assertEquals("FLU SHOT", response.valueOf("//patient/clinicalReminder/name"));
		assertEquals("1", response.valueOf("count(//clinicalReminder)"));
		assertEquals("", response.valueOf("//errorSection"));
	}

	@Test
	public void patientWithoutRemindersHasNoneAndNoError() throws Exception {
		// The stream keeps only the def block, with no reminder element.
		rpc("500", "CDS_CLINICAL_REMINDERS", "12", null, REMINDERS.substring(0, REMINDERS.indexOf("<reminder>")));
		Document response = read("ClinicalReminderRead1", filter("ClinicalReminder", "", "500", "12"));
		assertEquals("0", response.valueOf("count(//clinicalReminder)"));
		assertEquals("", response.valueOf("//errorSection"));
	}

	@Test
	public void identifierOfAnUnknownFacilityGivesItsErrorSection() {
		// Facility 999 has no site. Site 500's reminder is still returned, together with an error
		// code for the unknown facility.
		Document response = read("ClinicalReminderRead1", filter("ClinicalReminder", "", "500", "7", "999", "3"));
		assertEquals("FLU SHOT", response.valueOf("//patient/clinicalReminder/name"));
		assertEquals("INVALID_ASSIGNING_FACILITIES_IN_FILTER_XML_REQUEST", response.valueOf("//errorSection//errorCode"));
	}
}

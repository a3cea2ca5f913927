/*
 * Drives the patient-entered vital signs templates end to end through the synchronous clinical
 * data service bean: create, several kinds of read (plain, ordered, paged, by date range, as FHIR,
 * by NationalId), update, delete, append and create-or-update. The static builders record, request
 * and filter produce the request and filter XML; they are package-visible and are reused by the
 * other request tests. create posts two records for a patient and returns the identities the
 * service assigned. Later checks compare reads or direct HDR queries against those identities.
 * Each test uses its own identity, 1001 to 1010, so rows of one test never match another's filter.
 */
package gov.va.med.cds.request;

import static org.junit.Assert.assertEquals;
import gov.va.med.cds.config.BeanConstantsInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.dom4j.Document;
import org.dom4j.Node;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The patient-entered vital signs jobs through the bean the start looks up; each test has its own
 * patient in the shared in-memory HDR.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class HAVitalSignsJobTest {

	/**
	 * XPath to each record of a read response, which sits under patients/patient.
	 */
	private static final String RECORDS = "/*/patients/patient/patientEnteredVitalSigns/patientEnteredVitalSign";
	private static final String OXYGEN = "<supplementalOxygen><flowRate>2</flowRate><concentration>28</concentration></supplementalOxygen>";

	@Autowired
	private ApplicationContext context;

	/**
	 * Looked up from the context on each call, by the bean id constant.
	 */
	private RequestProcessorInterface service() {
		return (RequestProcessorInterface) context.getBean(BeanConstantsInterface.CLINICAL_DATA_SERVICE_SYNCHRONOUS_BEAN_ID);
	}

	/**
	 * The status argument, when given, becomes the record identifier identity that update and
	 * delete use to address a stored record; null leaves out recordIdentifier so that create
	 * assigns one. The entered date gets the -0500 offset while the observation time gets none.
	 * Units is always empty, and qualifiers is written only when given.
	 */
	static String record(String identity, String status, String time, String type, String value, String qualifiers) {
		return "<patientEnteredVitalSign>" + (status == null ? "" : "<recordIdentifier><identity>" + status + "</identity></recordIdentifier>")
				+ "<patient><identifier><identity>" + identity + "</identity><assigningFacility>500</assigningFacility></identifier></patient>"
				+ "<enteredDate><literal>" + time + "-0500</literal></enteredDate>"
				+ "<vitalSignObservationEvent><observationTime><literal>" + time + "</literal></observationTime>"
				+ "<vitalSignObservation><type>" + type + "</type><value>" + value + "</value><units></units>"
				+ (qualifiers == null ? "" : "<qualifiers>" + qualifiers + "</qualifiers>")
				+ "</vitalSignObservation></vitalSignObservationEvent></patientEnteredVitalSign>";
	}

	/**
	 * Wraps the records in a clinical data document with the template id and a fixed requestId of
	 * w.
	 */
	static String request(String templateId, String records) {
		return "<clinicaldata:ClinicalData xmlns:clinicaldata=\"clinicaldata\"><templateId>" + templateId
				+ "</templateId><requestId>w</requestId><patient><patientEnteredVitalSigns>" + records
				+ "</patientEnteredVitalSigns></patient></clinicaldata:ClinicalData>";
	}

	/**
	 * The queryName attribute is written only when given. more goes inside entryPointFilter after
	 * domainEntryPoint, which is where orderBy, paging and additionalParameters are placed.
	 */
	static String filter(String identity, String queryName, String more) {
		return "<filter:filter xmlns:filter=\"filter\" vhimVersion=\"Vhim_4_00\"><filterId>HA_VITAL_SIGNS_FILTER</filterId>"
				+ "<patients><resolvedIdentifiers><assigningAuthority>USVHA</assigningAuthority><assigningFacility>500</assigningFacility>"
				+ "<identity>" + identity + "</identity></resolvedIdentifiers></patients><entryPointFilter"
				+ (queryName == null ? "" : " queryName=\"" + queryName + "\"")
				+ "><domainEntryPoint>PatientEnteredVitalSign</domainEntryPoint>" + more + "</entryPointFilter></filter:filter>";
	}

	/**
	 * The pulse record gets the oxygen element just before its qualifiers; the blood pressure
	 * record has neither. Identities come back in response order, pulse first, and later tests
	 * index into that list.
	 */
	private List<String> create(String identity) {
		Document created = service().createClinicalData(request("HAVitalSignsCreate1",
				record(identity, null, "20240107093000", "PULSE", "72", "<qualifier>SITTING</qualifier><qualifier>RADIAL</qualifier>")
						.replace("<qualifiers>", OXYGEN + "<qualifiers>")
						+ record(identity, null, "20240108093000", "BLOOD PRESSURE", "120/80", null)), "HAVitalSignsCreate1", "c-" + identity);
		return values(created, "/*/patient/recordIdentifier/identity");
	}

	/**
	 * Each read uses r- plus the identity as its request id.
	 */
	private Document read(String identity, String queryName, String more) {
		return service().readClinicalData("HAVitalSignsRead1", filter(identity, queryName, more), "HA_VITAL_SIGNS_FILTER", "r-" + identity);
	}

	@SuppressWarnings("unchecked")
	private static List<String> values(Document document, String xpath) {
		List<String> values = new java.util.ArrayList<String>();
		for (Node node : (List<Node>) document.selectNodes(xpath)) {
			values.add(node.getText());
		}
		return values;
	}

	/** The supplemental oxygen is stored in its two columns and read back as it was sent. */
	@Test
	public void createdRecordsAreReadBackWithTheirQualifiersAndOxygenInTheObservation() {
		List<String> ids = create("1001");
		Document read = read("1001", null, "");
		// With no orderBy, both records come back in the order they were created.
		assertEquals(ids, values(read, RECORDS + "/recordIdentifier/identity"));
		assertEquals(Arrays.asList("SITTING", "RADIAL"), values(read, RECORDS + "[1]/vitalSignObservationEvent/vitalSignObservation/qualifiers/qualifier"));
		// Qualifiers come back only as qualifier elements; no vsoQlfsList element appears anywhere
		// in the response.
		assertEquals(0, read.selectNodes("//vsoQlfsList").size());
		// asXML must equal the sent string exactly, element order included.
		assertEquals(OXYGEN, ((Node) read.selectSingleNode(RECORDS + "[1]//supplementalOxygen")).asXML());
		assertEquals(0, read.selectNodes(RECORDS + "[2]//supplementalOxygen").size());
		// The oxygen is also checked in the HDR: the flow rate and concentration columns of the
		// pulse row, joined by a space.
		assertEquals("2 28", hdr().queryForObject("select OXYGEN_FLOW_RATE || ' ' || OXYGEN_CONCENTRATION from PATIENT_ENTERED_VITAL_SIGN where ID = ?",
				String.class, Long.valueOf(ids.get(0))));
	}

	@Test
	public void readIsOrderedByTheFilterOrderBy() {
		create("1002");
		// Descending by observation time puts the 2024-01-08 blood pressure before the 2024-01-07
		// pulse.
		Document read = read("1002", null, "<orderBy><xqueryExpression>/vitalSignObservationEvent/observationTime/literal descending</xqueryExpression></orderBy>");
		assertEquals(Arrays.asList("BLOOD PRESSURE", "PULSE"), values(read, RECORDS + "/vitalSignObservationEvent/vitalSignObservation/type"));
		// An orderBy whose path contains a function call is refused with an error document instead
		// of records.
		Document notAPath = read("1002", null, "<orderBy><xqueryExpression>/vitalSignObservationEvent/observationTime/upper-case(literal) descending</xqueryExpression></orderBy>");
		assertEquals("XQUERY_EXPRESSION_EXCEPTION", notAPath.valueOf("//errorSection/errors/error/errorCode"));
	}

	/** Named query and criteria pages alike: a page with its place, and an empty page past the end. */
	@Test
	public void pagedReadsGiveThePageAndThePageInformation() {
		List<String> ids = create("1003");
		for (String queryName : Arrays.asList("paged", "criteria")) {
			// Page 2 with a size of 1 is the second record: first and last record are both 2, and
			// the total is 2.
			Document second = read("1003", queryName, "<pageNumber>2</pageNumber><pageSize>1</pageSize>");
			assertEquals(ids.subList(1, 2), values(second, RECORDS + "/recordIdentifier/identity"));
			assertEquals("2 2 2", second.valueOf("concat(//pageInformation/pageFirstRecord, ' ', //pageInformation/pageLastRecord, ' ', //totalResultCount)"));
			// Page 3 lies past the two records: it holds no records, but the total is still
			// reported.
			Document pastTheEnd = read("1003", queryName, "<pageNumber>3</pageNumber><pageSize>1</pageSize>");
			assertEquals(0, pastTheEnd.selectNodes(RECORDS).size());
			assertEquals("2", pastTheEnd.valueOf("//totalResultCount"));
		}
	}

	/** The criteria read restricts the stored UTC time of a dateRange parameter's property. */
	@Test
	public void criteriaReadRestrictsADateRange() {
		List<String> ids = create("1004");
		Document read = read("1004", "criteria", "<additionalParameters><parameter name=\"enteredDate\" type=\"dateRange\">"
				+ "<begin>2024-01-09</begin><end>2024-01-10</end></parameter></additionalParameters>");
		assertEquals(ids.subList(1, 2), values(read, RECORDS + "/recordIdentifier/identity"));
	}

	@Test
	public void fhirReadGivesABundleOfObservations() {
		create("1005");
		// The same filter with payloadType FHIR as its last child turns the response into a FHIR
		// bundle; the XPaths match by local-name, so the namespace does not matter.
		Document fhir = service().readClinicalData("HAVitalSignsRead1", filter("1005", null, "").replace("</filter:filter>", "<payloadType>FHIR</payloadType></filter:filter>"),
				"HA_VITAL_SIGNS_FILTER", "f");
		assertEquals("2", fhir.valueOf("/*[local-name()='Bundle']/*[local-name()='total']/@value"));
		// The pulse observation time 20240107093000 is expected in ISO form.
		assertEquals("2024-01-07T09:30:00", fhir.valueOf("//*[local-name()='effectiveDateTime'][1]/@value"));
		// Code and value attributes alternate in document order, each component code followed by
		// its value: the flow rate 2 and the concentration 28 of OXYGEN.
		assertEquals(Arrays.asList("3151-8", "2", "3150-0", "28"),
				values(fhir, "//*[local-name()='component']//*[local-name()='code' or local-name()='value']/@value"));
	}

	@Test
	public void updateChangesTheRecordAndAnswersItsId() {
		List<String> ids = create("1006");
		// The pulse record is named by its identity, and its value goes from 72 to 80 with no
		// qualifiers.
		Document updated = service().updateClinicalData(request("HAVitalSignsUpdate1",
				record("1006", ids.get(0), "20240107093000", "PULSE", "80", null)), "HAVitalSignsUpdate1", "u");
		assertEquals(ids.subList(0, 1), values(updated, "/*/patient/recordIdentifier/identity"));
		// The blood pressure record is left as created.
		assertEquals(Arrays.asList("80", "120/80"), values(read("1006", null, ""), RECORDS + "/vitalSignObservationEvent/vitalSignObservation/value"));
	}

	/**
	 * recordStatus 1 keeps the row, marked; any other delete removes it; neither is read again. Each
	 * record of a request is taken by its own recordStatus.
	 */
	@Test
	public void deleteIsLogicalWhenTheRecordStatusIsOne() {
		List<String> ids = create("1007");
		// The blood pressure record comes first with no recordStatus; the pulse record gets
		// recordStatus 1 inserted before its observation event.
		Document deleted = service().deleteClinicalData(request("HAVitalSignsDelete1",
				record("1007", ids.get(1), "20240108093000", "BLOOD PRESSURE", "120/80", null)
						+ record("1007", ids.get(0), "20240107093000", "PULSE", "72", null).replace("<vitalSignObservationEvent>", "<recordStatus>1</recordStatus><vitalSignObservationEvent>")),
				"HAVitalSignsDelete1", "d1");
		// The response gives the identities in request order.
		assertEquals(Arrays.asList(ids.get(1), ids.get(0)), values(deleted, "/*/patient/recordIdentifier/identity"));
		assertEquals(0, read("1007", null, "").selectNodes(RECORDS).size());
		// Only the pulse row remains in the table, with RECORD_STATUS 1; the blood pressure row is
		// gone.
		assertEquals(Arrays.asList(ids.get(0) + " 1"), hdr().queryForList("select ID || ' ' || RECORD_STATUS from PATIENT_ENTERED_VITAL_SIGN where PATIENT_IDENTITY = '1007'", String.class));
	}

	@Test
	public void appendIsCheckedAndAcknowledgedWithoutAWrite() {
		Document appended = service().appendClinicalData(request("HAVitalSignsAppend1",
				record("1008", null, "20240107093000", "PULSE", "72", null)), "HAVitalSignsAppend1", "a");
		// The response holds one record identifier with empty text, since nothing was stored.
		assertEquals(Arrays.asList(""), values(appended, "/*/patient/recordIdentifier/identity"));
		assertEquals(0, read("1008", null, "").selectNodes(RECORDS).size());
		// A body holding an unknown element fails the template schema.
		Document invalid = service().appendClinicalData(request("HAVitalSignsAppend1", "<unknown/>"), "HAVitalSignsAppend1", "a2");
		assertEquals("SCHEMA_VALIDATION_FAILED", invalid.valueOf("//errorSection/errors/error/errorCode"));
	}

	@Test
	public void createOrUpdateCreates() {
		// The record has no identifier, so a new record is stored; its assigned identity is the
		// one read back.
		Document created = service().createOrUpdateClinicalData(request("HAVitalSignsCreate1",
				record("1009", null, "20240107093000", "PULSE", "72", null)), "HAVitalSignsCreate1", "cu");
		assertEquals(values(created, "/*/patient/recordIdentifier/identity"), values(read("1009", null, ""), RECORDS + "/recordIdentifier/identity"));
	}

	/** A NationalId is resolved through the correlation file; one with no line there is an error. */
	@Test
	public void readByNationalIdResolvesThePatient() throws Exception {
		create("1010");
		// The file sits in the directory named by the cds.data.dir system property; its line ties
		// 1010V1 to authority USVHA, facility 500 and identity 1010.
		File file = new File(System.getProperty("cds.data.dir"), "person-correlation.csv");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "1010V1,USVHA,500,1010\n".getBytes(StandardCharsets.UTF_8));
		// The resolvedIdentifiers block, with its placeholder identity x, is replaced by a
		// NationalId element, so the patient has to come from the file.
		String byNationalId = filter("x", null, "").replaceFirst("<resolvedIdentifiers>.*</resolvedIdentifiers>", "<NationalId>1010V1</NationalId>");
		Document read = service().readClinicalData("HAVitalSignsRead1", byNationalId, "HA_VITAL_SIGNS_FILTER", "n1");
		assertEquals(2, read.selectNodes(RECORDS).size());
		// 9999V9 has no line in the file.
		Document unknown = service().readClinicalData("HAVitalSignsRead1", byNationalId.replace("1010V1", "9999V9"), "HA_VITAL_SIGNS_FILTER", "n2");
		assertEquals("NO_PATIENT_IDS_RESOLVED", unknown.valueOf("//errorSection/errors/error/errorCode"));
	}

	/**
	 * Direct JDBC access to the HDR data source bean, for checks that the service responses do not
	 * show.
	 */
	private JdbcTemplate hdr() {
		return new JdbcTemplate(context.getBean("hdrDataSource", DataSource.class));
	}
}

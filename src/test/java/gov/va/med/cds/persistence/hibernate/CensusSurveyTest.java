/*
 * Sends census survey creates through the synchronous service. Each test checks both the
 * response's error code and the rows left in the HDR tables, which are read with a JdbcTemplate
 * over the hdrDataSource bean. Requests are TemplateManagerTest.CENSUS with the vendor, the week
 * dates and the current value replaced by string substitution, so those exact substrings must stay
 * in that template. A separate vendor per test keeps the rows of one test from affecting the
 * others.
 */
package gov.va.med.cds.persistence.hibernate;

import static org.junit.Assert.assertEquals;
import gov.va.med.cds.config.BeanConstantsInterface;
import gov.va.med.cds.request.RequestProcessorInterface;
import gov.va.med.cds.template.TemplateManagerTest;

import javax.sql.DataSource;

import org.dom4j.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Census survey segments written through the service into the HDR census tables; each test has a
 * vendor of its own.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class CensusSurveyTest {

	@Autowired
	private ApplicationContext context;

	/**
	 * Rebuilt before each test from the context's data source.
	 */
	private JdbcTemplate hdr;

	@Before
	public void setUp() {
		hdr = new JdbcTemplate(context.getBean("hdrDataSource", DataSource.class));
	}

	/**
	 * The vendor and dates replace fixed text in the template. current replaces the template's
	 * current element and acts as the segment number in the tests below.
	 */
	private Document create(String requestId, String vendor, String startDate, String endDate, int current) {
		String request = TemplateManagerTest.CENSUS.replace("V7", vendor).replace("2024-01-07", startDate)
				.replace("2024-01-13", endDate).replace("<current>1</current>", "<current>" + current + "</current>");
		RequestProcessorInterface service = (RequestProcessorInterface) context
				.getBean(BeanConstantsInterface.CLINICAL_DATA_SERVICE_SYNCHRONOUS_BEAN_ID);
		return service.createClinicalData(request, "CensusSurveyCreate1", requestId);
	}

	private Document create(String requestId, String vendor, int current) {
		return create(requestId, vendor, "2024-01-07", "2024-01-13", current);
	}

	private static String errorCode(Document response) {
		return response.valueOf("//errorSection//errorCode");
	}

	/**
	 * Takes the highest CENSUS_STATUS among the rows joined to the vendor's master rows. It
	 * returns null when the vendor has none.
	 */
	private String status(String table, String vendor) {
		return hdr.queryForObject("SELECT MAX(t.CENSUS_STATUS) FROM " + table + " t JOIN CENSUS_MASTER m"
				+ " ON m.CENSUS_MASTER_ID = t.CENSUS_MASTER_ID WHERE m.VENDOR_FACILITY = ?", String.class, vendor);
	}

	@Test
	public void segmentsOfAWeekAreStoredAndCompleteIt() {
		Document first = create("c1", "V1", 1);
		String id = first.valueOf("//recordIdentifier/identity");
		// The full response XML is the assertion message, so an unexpected error shows the whole
		// response.
		assertEquals(first.asXML(), "", errorCode(first));
		assertEquals("c1 V1", hdr.queryForObject("SELECT REQUEST_ID || ' ' || VENDOR_NUMBER FROM CENSUS_SURVEY_RESPONSE"
				+ " WHERE CENSUS_SURVEY_RESPONSE_ID = ?", String.class, Long.valueOf(id)));
		// After the first segment, the segment row is COMPLETE while the master stays PENDING.
		// Sending the second segment moves the master to COMPLETE.
		assertEquals("COMPLETE", status("CENSUS_SEGMENT", "V1"));
		assertEquals("PENDING", status("CENSUS_MASTER", "V1"));

		assertEquals("", errorCode(create("c2", "V1", 2)));
		assertEquals("COMPLETE", status("CENSUS_MASTER", "V1"));
	}

	@Test
	public void segmentRules() {
		create("s1", "V2", 1);
		// The same vendor and segment under a new request id is a duplicate. Resending under the
		// first request id returns neither an error nor a record identity. Segment 3 is rejected
		// as expired, and only one survey response row for V2 exists at the end.
		assertEquals("WRITE_REQUEST_CENSUS_SEGMENT_DUPLICATE", errorCode(create("s2", "V2", 1)));
		Document resent = create("s1", "V2", 1);
		assertEquals("", errorCode(resent) + resent.valueOf("//recordIdentifier/identity"));
		assertEquals("WRITE_REQUEST_CENSUS_NO_OF_SEGS_RECEPTION_TIME_EXPIRED", errorCode(create("s3", "V2", 3)));
		assertEquals(Integer.valueOf(1), hdr.queryForObject("SELECT COUNT(*) FROM CENSUS_SURVEY_RESPONSE WHERE VENDOR_NUMBER = 'V2'", Integer.class));

		// Once segment 2 completes the master, a further segment 2 reports the complete status.
		// After ACK_STATUS is set to SENT directly in the table, the same request reports that the
		// ack was sent instead.
		create("s4", "V2", 2);
		assertEquals("WRITE_REQUEST_CENSUS_STATUS_COMPLETE", errorCode(create("s5", "V2", 2)));
		hdr.update("UPDATE CENSUS_MASTER SET ACK_STATUS = 'SENT' WHERE VENDOR_FACILITY = 'V2'");
		assertEquals("WRITE_REQUEST_CENSUS_ACK_ALREADY_SENT", errorCode(create("s6", "V2", 2)));
	}

	@Test
	public void weekMustRunFromSundayToSaturdayInThePast() {
		// All four weeks below are rejected with the same code, and none of them leaves a master
		// row for V3.
		assertEquals("WRITE_REQUEST_CENSUS_INVALID_START_DATE", errorCode(create("d1", "V3", "2024-01-08", "2024-01-14", 1)));
		assertEquals("WRITE_REQUEST_CENSUS_INVALID_START_DATE", errorCode(create("d2", "V3", "2024-01-07", "2024-01-20", 1)));
		assertEquals("WRITE_REQUEST_CENSUS_INVALID_START_DATE", errorCode(create("d3", "V3", "2005-09-25", "2005-10-01", 1)));
		assertEquals("WRITE_REQUEST_CENSUS_INVALID_START_DATE", errorCode(create("d4", "V3", "2099-01-04", "2099-01-10", 1)));
		assertEquals(Integer.valueOf(0), hdr.queryForObject("SELECT COUNT(*) FROM CENSUS_MASTER WHERE VENDOR_FACILITY = 'V3'", Integer.class));
	}
}

/*
 * Reads outpatient medication promises for patient 2001 at facility 500 from rows written straight
 * into the HDR tables with SQL, then checks the shape of each returned record by the names of its
 * child elements. Promise 9001 has comments, no cancel literal and two treatment factors. Promise
 * 9002 has comments and a cancel literal.
 */
package gov.va.med.cds.request;

import static org.junit.Assert.assertEquals;
import gov.va.med.cds.config.BeanConstantsInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The outpatient medications read through the bean the start looks up, on rows put into the
 * in-memory HDR with SQL.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class OutpatientMedicationsJobTest {

	/**
	 * Each promise is one outpatientMedicationPromises element, so an index appended to this path
	 * picks a record.
	 */
	private static final String RECORDS = "/*/patient/outpatientMedicationPromises";

	@Autowired
	private ApplicationContext context;

	@Test
	public void readFlattensTheTreatmentFactorsAndMovesTheCommentsIntoCancel() {
		JdbcTemplate hdr = new JdbcTemplate(context.getBean("hdrDataSource", DataSource.class));
		String promise = "insert into OUTPATIENT_MEDICATION_PROMISE (ID, PATIENT_IDENTITY, PATIENT_FACILITY, MEDICATION, COMMENTS, CANCEL_LITERAL) values (?, ?, ?, ?, ?, ?)";
		// CANCEL_LITERAL is null here, so this promise has no cancel.
		hdr.update(promise, 9001, "2001", "500", "METFORMIN", "WITH FOOD", null);
		hdr.update(promise, 9002, "2001", "500", "LISINOPRIL", "STOPPED", "20240110");
		for (String factor : Arrays.asList("SERVICE CONNECTED", "AGENT ORANGE")) {
			// Both treatment factor rows point at promise 9001 through PROMISE_ID; 9002 has none.
			hdr.update("insert into OUTPATIENT_TREATMENT_FACTOR (PROMISE_ID, TREATMENT_FACTOR) values (?, ?)", 9001, factor);
		}
		String filter = "<filter:filter xmlns:filter=\"filter\" vhimVersion=\"Vhim_4_00\"><filterId>OUTPATIENT_MEDICATIONS_FILTER</filterId>"
				+ "<patients><resolvedIdentifiers><assigningAuthority>USVHA</assigningAuthority><assigningFacility>500</assigningFacility>"
				+ "<identity>2001</identity></resolvedIdentifiers></patients><entryPointFilter>"
				+ "<domainEntryPoint>OutpatientMedicationPromise</domainEntryPoint></entryPointFilter></filter:filter>";
		Document read = ((RequestProcessorInterface) context.getBean(BeanConstantsInterface.CLINICAL_DATA_SERVICE_SYNCHRONOUS_BEAN_ID))
				.readClinicalData("OutpatientMedicationsRead1", filter, "OUTPATIENT_MEDICATIONS_FILTER", "om");

		// For 9001 the factors come out as two sibling treatmentFactor elements, and the comments
		// stay at record level after them.
		assertEquals(Arrays.asList("recordIdentifier", "patient", "medication", "treatmentFactor", "treatmentFactor", "comments"), names(read, 1));
		// For 9002, which has a cancel literal, no comments element is left at record level, and
		// cancel follows medication.
		assertEquals(Arrays.asList("recordIdentifier", "patient", "medication", "cancel"), names(read, 2));
		// STOPPED is found as the comments inside cancel of the second record, whose identity is
		// the row ID 9002.
		assertEquals("9002 STOPPED", read.valueOf("concat(" + RECORDS + "[2]/recordIdentifier/identity, ' ', " + RECORDS + "[2]/cancel/comments)"));
	}

	@SuppressWarnings("unchecked")
	private static List<String> names(Document read, int record) {
		List<String> names = new ArrayList<String>();
		for (Element element : (List<Element>) ((Element) read.selectSingleNode(RECORDS + "[" + record + "]")).elements()) {
			names.add(element.getName());
		}
		return names;
	}
}

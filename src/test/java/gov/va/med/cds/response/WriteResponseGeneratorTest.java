/*
 * Checks the write-response generator and the default domain owner's record helper, both wired
 * from cdsContext.xml. The success case builds one identifier element for each
 * patientEnteredVitalSign of a request and passes the list to the success response. It then checks
 * that the identity in a record's recordIdentifier is copied into an id element, and that the
 * assigning facility is read from the record. The error case turns one persistence failure into
 * error documents for two applications, whose template id and error detail differ by application.
 */
package gov.va.med.cds.response;

import static org.junit.Assert.assertEquals;

import gov.va.med.cds.clinicaldata.DomainClinicalRecordElementHelperInterface;
import gov.va.med.cds.persistence.PersistenceException;
import gov.va.med.cds.exception.ErrorCodeEnum;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class WriteResponseGeneratorTest {

	/**
	 * Request with two vital-sign records: the first has assigningFacility 200 in its
	 * recordIdentifier and the second is empty, so the generator sees one record with an
	 * identifier and one without.
	 */
	private static final String REQUEST = "<clinicaldata:ClinicalData xmlns:clinicaldata=\"clinicaldata\">"
			+ "<templateId>VitalsCreate1</templateId><requestId>W1</requestId><patient><patientEnteredVitalSigns>"
			+ "<patientEnteredVitalSign><recordIdentifier><assigningFacility>200</assigningFacility></recordIdentifier></patientEnteredVitalSign>"
			+ "<patientEnteredVitalSign/></patientEnteredVitalSigns></patient></clinicaldata:ClinicalData>";

	@Resource
	private WriteResponseGeneratorInterface writeResponseGenerator;

	@Resource(name = "defaultDomainOwner")
	private DomainClinicalRecordElementHelperInterface domainClinicalRecordHelper;

	@Test
	public void successListsTheIdentifiersAndAnUpdateTakesThemAsPersistentIds() throws Exception {
		Document request = DocumentHelper.parseText(REQUEST);
		List<Element> identifiers = new ArrayList<Element>();
		// One id for each selected record, in document order. The null for the second record still
		// has to yield an identifier element, since the response is expected to list two.
		String[] ids = { "41", null };
		int i = 0;
		// selectNodes gives a raw list, so each node is cast to Element. The counter i indexes ids
		// and works only while exactly two records match.
		for (Object record : request.selectNodes("//patientEnteredVitalSign")) {
			identifiers.add(writeResponseGenerator.generateIdentifierElement(ids[i++], (Element) record));
		}
		Document response = writeResponseGenerator.generateSuccessfulWriteResponse("VitalsCreate1", "W1", identifiers);

		assertEquals("VitalsCreate1", response.valueOf("/*/templateId"));
		assertEquals("W1", response.valueOf("/*/requestId"));
		// Both identifiers appear under patient even though the second id was null; position [1]
		// picks the first, which carries 41.
		assertEquals(2, response.selectNodes("/*/patient/recordIdentifier").size());
		assertEquals("41", response.valueOf("/*/patient/recordIdentifier[1]/identity"));

		// A record whose recordIdentifier/identity is 41. addIdToClinicalRecordElement is expected
		// to return that identity and also add it as an id child, as the next two asserts check.
		Element updated = DocumentHelper.parseText("<patientEnteredVitalSign><recordIdentifier><identity>41</identity>"
				+ "</recordIdentifier></patientEnteredVitalSign>").getRootElement();
		assertEquals("41", domainClinicalRecordHelper.addIdToClinicalRecordElement(updated));
		assertEquals("41", updated.elementText("id"));
		Element first = (Element) request.selectNodes("//patientEnteredVitalSign").get(0);
		// The facility comes from the record's own recordIdentifier: 200 for the first request
		// record and null for the updated record, which has no assigningFacility.
		assertEquals("200", domainClinicalRecordHelper.getAssigningFacilityValue(first));
		assertEquals(null, domainClinicalRecordHelper.getAssigningFacilityValue(updated));
	}

	@Test
	public void errorBecomesTheErrorDocumentOfTheApplication() throws Exception {
		// One INVALID_ASSIGNING_FACILITY failure with the argument 999, reused for both
		// applications; the expected display message shows 999 placed into the message text.
		PersistenceException failure = new PersistenceException(ErrorCodeEnum.INVALID_ASSIGNING_FACILITY, "999");
		// The last argument names the application. CDS gives the CdsResponse400 template and a
		// display message, PATHWAYS gives PathwaysResponse400 with the enum name as errorCode. The
		// request id is copied unchanged into the error document.
		Document unparsed = writeResponseGenerator.generateWriteErrorResponse("VitalsCreate1", "W1", failure, null, "CDS");
		assertEquals("CdsResponse400", unparsed.valueOf("/*/templateId"));
		assertEquals("W1", unparsed.valueOf("/*/requestId"));
		assertEquals("Invalid assigning facility 999", unparsed.valueOf("/*/errorSection/errors/error/displayMessage"));

		Document pathways = writeResponseGenerator.generateWriteErrorResponse("VistaCreate1", "W2", failure, null, "PATHWAYS");
		assertEquals("PathwaysResponse400", pathways.valueOf("/*/templateId"));
		assertEquals("INVALID_ASSIGNING_FACILITY", pathways.valueOf("/*/errorSection/errors/error/errorCode"));
	}
}

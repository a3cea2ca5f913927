/*
 * Runs one read whose filter names two entry points, PatientEnteredVitalSign and ClinicalReminder,
 * for patient 2001 at facility 500, and expects records of both in the single response. Before the
 * read, VistaSiteReadTest.rpc is called with site 500, CDS_CLINICAL_REMINDERS, patient 2001 and
 * VistaSiteReadTest.REMINDERS. A pulse vital sign is also created through the service with the
 * HAVitalSignsJobTest builders.
 */
package gov.va.med.cds.request;

import static org.junit.Assert.assertEquals;
import gov.va.med.cds.config.BeanConstantsInterface;
import gov.va.med.cds.persistence.VistaSiteReadTest;

import org.dom4j.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * A read whose filter has two entry points, split by the delegating layer: the vital signs of the
 * HDR and the clinical reminders of a VistA site.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class MultipleEntryPointReadTest {

	@Autowired
	private ApplicationContext context;

	@Test
	public void oneReadReturnsTheRecordsOfBothEntryPoints() throws Exception {
		RequestProcessorInterface service = (RequestProcessorInterface) context
				.getBean(BeanConstantsInterface.CLINICAL_DATA_SERVICE_SYNCHRONOUS_BEAN_ID);
		// Same facility 500 and identity 2001 as the resolved identifiers of the filter below.
		VistaSiteReadTest.rpc("500", "CDS_CLINICAL_REMINDERS", "2001", null, VistaSiteReadTest.REMINDERS);
		service.createClinicalData(HAVitalSignsJobTest.request("HAVitalSignsCreate1",
				HAVitalSignsJobTest.record("2001", null, "20240107093000", "PULSE", "72", null)), "HAVitalSignsCreate1", "c");

		// The filter holds two entryPointFilter elements, one for each domain entry point.
		String filter = "<filter:filter xmlns:filter=\"filter\"><filterId>VITALS_AND_REMINDERS_FILTER</filterId><patients>"
				+ "<resolvedIdentifiers><assigningAuthority>USVHA</assigningAuthority><assigningFacility>500</assigningFacility>"
				+ "<identity>2001</identity></resolvedIdentifiers></patients>"
				+ "<entryPointFilter><domainEntryPoint>PatientEnteredVitalSign</domainEntryPoint></entryPointFilter>"
				+ "<entryPointFilter><domainEntryPoint>ClinicalReminder</domainEntryPoint></entryPointFilter></filter:filter>";
		// The reminder template id is given, yet the response is expected to carry both kinds of
		// record.
		Document response = service.readClinicalData("ClinicalReminderRead1", filter, "VITALS_AND_REMINDERS_FILTER", "m");
		assertEquals("FLU SHOT", response.valueOf("/*/patient/clinicalReminder/name"));
		assertEquals("PULSE", response.valueOf("/*/patients/patient/patientEnteredVitalSigns/patientEnteredVitalSign"
				+ "/vitalSignObservationEvent/vitalSignObservation/type"));
	}
}

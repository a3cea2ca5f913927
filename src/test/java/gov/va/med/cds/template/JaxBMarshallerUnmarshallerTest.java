/*
 * Round-trips a census write through the JAXB marshaller wired from cdsContext.xml. The patients
 * element of TemplateManagerTest.CENSUS is unmarshalled into generated Patients objects, and one
 * CensusSurveyResponse from them is marshalled back to a dom4j element.
 */
package gov.va.med.cds.template;

import static org.junit.Assert.assertEquals;
import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;
import gov.va.med.cds.template.generated.clinicaldata.Patients;
import gov.va.med.cds.template.generated.surveys.CensusSurveyResponse;
import gov.va.med.cds.util.DateTimeUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class JaxBMarshallerUnmarshallerTest {

	@Autowired
	private JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller;

	/**
	 * The patients element of a census write becomes Patients, and a survey response goes back to
	 * an element named after its type.
	 */
	@Test
	public void censusRoundTrip() throws Exception {
		// Only the patients child is passed, not the ClinicalData root.
		Element patientsElement = DocumentHelper.parseText(TemplateManagerTest.CENSUS).getRootElement().element("patients");
		// The entry point CensusSurveyResponse picks the target type; the result comes back as
		// Object and is cast to Patients.
		Patients patients = (Patients) marshallerUnmarshaller.unmarshalFromXmlElement(patientsElement, DomainEntryPoint.CensusSurveyResponse);
		// Values from CENSUS: the segment's last is 2 and the first routing entry has station 500.
		assertEquals(Integer.valueOf(2), patients.getSegment().getLast());
		assertEquals("500", patients.getRoutingData().get(0).getStationNumber());
		CensusSurveyResponse response = patients.getPatient().get(0).getCensusSurveyResponse().get(0);
		// The text 2024-01-07 survives the trip to a date object and back through DateTimeUtil.
		assertEquals("2024-01-07", DateTimeUtil.convertDate2String(response.getReportStartDate()));
		assertEquals("V7", response.getVendor().getVendorNumber());

		// The target class is passed explicitly. The element is named censusSurveyResponse, and
		// the end date comes back in the same 2024-01-13 form it was read in.
		Element element = marshallerUnmarshaller.marshalToXmlElement(response, CensusSurveyResponse.class);
		assertEquals("censusSurveyResponse", element.getName());
		assertEquals("2024-01-13", element.elementText("reportEndDate"));
		assertEquals("Acme", element.element("vendor").elementText("vendorName"));
	}
}

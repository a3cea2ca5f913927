/*
 * Checks how the synchronous service bean answers bad input, and its read-response validation
 * switch. It covers a filter that fails its schema, a create request missing an element, and a
 * read checked against its template while validation is on. Each failure is expected as a response
 * document with an error code.
 */
package gov.va.med.cds.request;

import static org.junit.Assert.assertEquals;
import gov.va.med.cds.config.BeanConstantsInterface;
import gov.va.med.cds.template.TemplateManagerTest;

import org.dom4j.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The service bean that the start looks up, with the shipped templates and filter.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class TemplateRequestProcessorTest {

	@Autowired
	private ApplicationContext context;

	private RequestProcessorInterface service() {
		return (RequestProcessorInterface) context.getBean(BeanConstantsInterface.CLINICAL_DATA_SERVICE_SYNCHRONOUS_BEAN_ID);
	}

	@Test
	public void readWithFilterFailingItsSchemaAnswersAnErrorDocument() {
		// The unknown element is what makes the filter fail its schema.
		String filter = "<filter:filter xmlns:filter=\"filter\"><filterId>SINGLE_PATIENT_ALL_DATA_FILTER</filterId>"
				+ "<unknown/></filter:filter>";
		Document response = service().readClinicalData("LabChemHemRead1", filter, "SINGLE_PATIENT_ALL_DATA_FILTER", "r1");
		assertEquals("INVALID_FILTER_SCHEMA", response.valueOf("//errorSection/errors/error/errorCode"));
	}

	@Test
	public void createNotValidForItsTemplateAnswersAnErrorDocument() {
		// Without vendorName, the census request from TemplateManagerTest no longer passes the
		// CensusSurveyCreate1 schema.
		String request = TemplateManagerTest.CENSUS.replace("<vendorName>Acme</vendorName>", "");
		Document response = service().createClinicalData(request, "CensusSurveyCreate1", "r2");
		assertEquals("SCHEMA_VALIDATION_FAILED", response.valueOf("//errorSection/errors/error/errorCode"));
		// The error document still carries the request id.
		assertEquals("r2", response.valueOf("/*/requestId"));
	}

	@Test
	public void readResponseValidatesAgainstItsTemplateWhenSwitchedOn() {
		// Spring's test context cache hands this same bean to every test class that loads
		// cdsContext.xml, so the finally block must switch validation off again or later reads
		// elsewhere would be validated too.
		TemplateRequestProcessor processor = (TemplateRequestProcessor) service();
		processor.setValidateReadResponseXML(true);
		try {
			// Patient 3001 has no records, so the response being validated is the empty one.
			Document response = service().readClinicalData("HAVitalSignsRead1", HAVitalSignsJobTest.filter("3001", null, ""),
					"HA_VITAL_SIGNS_FILTER", "r3");
			assertEquals("r3", response.valueOf("/*/requestId"));
			// valueOf gives an empty string when no SCHEMA_VALIDATION_FAILED error code is
			// present.
			assertEquals("", response.valueOf("//errorCode[. = 'SCHEMA_VALIDATION_FAILED']"));
		} finally {
			processor.setValidateReadResponseXML(false);
		}
	}
}

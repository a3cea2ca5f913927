/*
 * Feeds ParameterizedResponseAggregator several response documents and checks the merged result.
 * The first test combines an error document for a site timeout, a patient document built from a
 * proxied filter and two vital signs documents, all made with the context's response bean. The
 * second test uses a ConfigurablePathwaysDataResponse whose patient sits at patients/patient. In
 * both tests the aggregator is built from a map of parent element names to the child nodes to
 * take, and the vital signs of both sources end up in one element.
 */
package gov.va.med.cds.response;

import static org.junit.Assert.assertEquals;

import gov.va.med.cds.clinicaldata.vhim400.ClinicalDataResponseInterface;
import gov.va.med.cds.clinicaldata.vhim400.ConfigurablePathwaysDataResponse;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exceptionframework.ExceptionHandler;
import gov.va.med.cds.filter.CdsFilterInterface;
import gov.va.med.cds.persistence.ReadException;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
public class ParameterizedResponseAggregatorTest {

	@Resource
	private ClinicalDataResponseInterface clinicalDataResponse;

	@Resource
	private PatientIdentifierDocumentBuilderInterface patientIdentifierDocumentBuilder;

	@Test
	public void mergesPatientIdentifiersRecordsAndErrorsOfTheSources() throws Exception {
		// The NationalId and EdiPi elements become values that the proxied filter returns.
		Element filterPatients = DocumentHelper.parseText(
				"<patients><NationalId>1012V</NationalId><EdiPi><identity>55</identity></EdiPi></patients>").getRootElement();
		Element resolved = DocumentHelper.parseText(
				"<resultantIdentifiers><identity>7</identity><assigningFacility>500</assigningFacility></resultantIdentifiers>").getRootElement();
		Map<String, Object> filterValues = new HashMap<String, Object>();
		filterValues.put("getNationalId", filterPatients.element("NationalId"));
		filterValues.put("getEdipi", filterPatients.element("EdiPi"));
		filterValues.put("getResolvedIdentifiers", Arrays.asList(resolved));
		filterValues.put("getExcludedIdentifiers", Collections.emptyList());
		// The proxy answers each filter method with the map entry under its name, so any method
		// not put in the map returns null.
		CdsFilterInterface filter = (CdsFilterInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { CdsFilterInterface.class }, (proxy, method, args) -> filterValues.get(method.getName()));

		// An error document for a data source timeout at site 500, made by the exception handler.
		Document siteError = ExceptionHandler.handleException(new ReadException(
				ErrorCodeEnum.READ_REQUEST_DATA_SOURCE_TIMEOUT, "500"), "VitalsRead1", "R1", "CDS");
		Document patient = patientIdentifierDocumentBuilder.createPatientWithIdentifiersDocument(filter, "VitalsRead1", "R1");
		// The sources, in order: the error, the patient identifiers, then the vital signs
		// documents a1 and b1.
		Document aggregated = aggregator(clinicalDataResponse).aggregateResponses(Arrays.asList(siteError,
				patient, vitals(clinicalDataResponse, "a1"), vitals(clinicalDataResponse, "b1")));

		assertEquals("VitalsRead1", aggregated.valueOf("/*/templateId"));
		assertEquals("R1", aggregated.valueOf("/*/requestId"));
		assertEquals("1012V", aggregated.valueOf("/*/patient/requestedNationalId"));
		assertEquals("7", aggregated.valueOf("/*/patient/resultantIdentifiers/identity"));
		// Both entries land in one patientEnteredVitalSigns element in source order, so its text
		// reads a1b1.
		assertEquals("a1b1", aggregated.valueOf("/*/patient/patientEnteredVitalSigns").trim());
		assertEquals(2, aggregated.selectNodes("/*/patient/patientEnteredVitalSigns/patientEnteredVitalSign").size());
		// The timeout document gives one warning in the aggregated error section.
		assertEquals(1, aggregated.selectNodes("/*/errorSection/warnings/warning").size());
		// the EDIPI stays in the patient document: it is not aggregated
		assertEquals("55", patient.valueOf("/*/patient/requestedEdipi/identity"));
	}

	@Test
	public void pathwaysDocumentsAggregateUnderTheConfiguredPatientPath() {
		ConfigurablePathwaysDataResponse pathways = new ConfigurablePathwaysDataResponse();
		// The vital signs and the patient are then placed under patients/patient instead of
		// patient.
		pathways.setPatientPath("patients/patient");
		Document aggregated = aggregator(pathways).aggregateResponses(
				Arrays.asList(vitals(pathways, "a1"), vitals(pathways, "b1")));

		assertEquals(2, aggregated.selectNodes("/*/patients/patient/patientEnteredVitalSigns/patientEnteredVitalSign").size());
		// The two sources share one patient element.
		assertEquals(1, aggregated.selectNodes("/*/patients/patient").size());
	}

	private static ParameterizedResponseAggregator aggregator(ClinicalDataResponseInterface response) {
		// Keys are parent element names. Each spec names a child to take from the sources, with
		// the flag true for the vital signs, warnings and errors and false for
		// resultantIdentifiers. The patient key also serves the pathways response, whose patient
		// is at patients/patient.
		Map<String, List<AggregatorNodeSpecification>> specs = new HashMap<String, List<AggregatorNodeSpecification>>();
		specs.put("patient", Arrays.asList(new AggregatorNodeSpecification("resultantIdentifiers", false),
				new AggregatorNodeSpecification("patientEnteredVitalSigns", true)));
		specs.put("errorSection", Arrays.asList(new AggregatorNodeSpecification("warnings", true),
				new AggregatorNodeSpecification("errors", true)));
		return new ParameterizedResponseAggregator(response, specs);
	}

	private static Document vitals(ClinicalDataResponseInterface response, String id) {
		// An empty document with a patient, from the given response, then one vital sign whose
		// text is the id, so the merged order can be read off the text.
		Document document = response.buildEmptyClinicalDocumentWithPatient("VitalsRead1", "R1");
		response.getClinicalRoot(document).addElement("patientEnteredVitalSigns").addElement("patientEnteredVitalSign")
				.setText(id);
		return document;
	}
}

/*
 * Runs the command-line entry point over the synchronous request processor of the full Spring
 * context. A census request is written to a temporary file for it to read. A valid create command
 * returns a response document that echoes the request id. An unknown command word, or a request
 * file that can't be read, returns the usage text instead of throwing.
 */
package gov.va.med.cds;

import static org.junit.Assert.assertEquals;
import gov.va.med.cds.config.BeanConstantsInterface;
import gov.va.med.cds.request.RequestProcessorInterface;
import gov.va.med.cds.template.TemplateManagerTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The start's command handling over the service bean of the real context.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class ClinicalDataServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private ApplicationContext context;

	@Test
	public void commandsAnswerResponseDocumentsOrTheUsage() throws Exception {
		// The processor bean is fetched by id and interface, so the test drives whatever the
		// context wires under that id.
		ClinicalDataService start = new ClinicalDataService(context.getBean(
				BeanConstantsInterface.CLINICAL_DATA_SERVICE_SYNCHRONOUS_BEAN_ID, RequestProcessorInterface.class));
		File request = folder.newFile("census.xml");
		Files.write(request.toPath(), TemplateManagerTest.CENSUS.getBytes(StandardCharsets.UTF_8));

		// Arguments are command, template id, request id and request file path; the answer is XML
		// text, parsed here to read back the request id.
		String response = start.run("create", "CensusSurveyCreate1", "s1", request.getPath());
		assertEquals("s1", DocumentHelper.parseText(response).valueOf("/*/requestId"));
		assertEquals(ClinicalDataService.USAGE, start.run("created", "CensusSurveyCreate1", "s2", request.getPath()));
		// The test never writes missing.xml, so the read has no request to load.
		assertEquals(ClinicalDataService.USAGE, start.run("read", "LabChemHemRead1", "s3", "missing.xml"));
	}
}

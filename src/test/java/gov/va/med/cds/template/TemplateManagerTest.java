/*
 * Tests the Spring-wired template manager and cache over the built template jars, plus a manager
 * assembled by hand over a temporary folder. Read ids are checked for existence and for naming a
 * read template. Write requests go through operation, schema and template-id checks, each failure
 * surfacing as a ValidationException with its own code. A template saved through the file manager
 * is later loaded on demand, and every id and model the cache lists is looked up.
 */
package gov.va.med.cds.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.clinicaldata.Operation;
import gov.va.med.cds.clinicaldata.TemplateMetaData;
import gov.va.med.cds.clinicaldata.TemplateMetaDataInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.request.ValidationException;
import gov.va.med.cds.util.LRUHashMap;
import gov.va.med.cds.util.SimpleStringSearchPathGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The template manager of the running service, over the template jars the build made.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class TemplateManagerTest {

	/**
	 * A complete census write: segment 1 of 2, routing from station 500 to facility 200, and one
	 * patient with one survey response. Other tests parse it too, so a change here affects them.
	 */
	public static final String CENSUS = "<clinicaldata:ClinicalData xmlns:clinicaldata=\"clinicaldata\">"
			+ "<templateId>CensusSurveyCreate1</templateId><requestId>r1</requestId><patients>"
			+ "<segment><current>1</current><last>2</last><datetime>2024-01-15T10:00:00</datetime></segment>"
			+ "<routingData><sendingApplication>CENSUS</sendingApplication><stationNumber>500</stationNumber>"
			+ "<sendingFacility>500</sendingFacility><receivingApplication>CDS</receivingApplication>"
			+ "<receivingFacility>200</receivingFacility></routingData>"
			+ "<patient><censusSurveyResponse><vendor><vendorName>Acme</vendorName><vendorNumber>V7</vendorNumber></vendor>"
			+ "<reportStartDate>2024-01-07</reportStartDate><reportEndDate>2024-01-13</reportEndDate>"
			+ "</censusSurveyResponse></patient></patients></clinicaldata:ClinicalData>";

	/**
	 * A fresh folder for each test, deleted afterwards, so saved templates do not carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private TemplateManager templateManager;

	@Autowired
	private TemplateCache templateCache;

	@Test
	public void readTemplateIds() {
		// LabChemHemRead1 is expected to have exactly one entry point and one VHIM version.
		TemplateMetaDataInterface lab = templateManager.validateReadTemplateId("LabChemHemRead1");
		assertEquals(Collections.singleton(DomainEntryPoint.LabTestPromise), lab.getDomainEntryPoints());
		assertArrayEquals(new String[] { "Vhim_4_00" }, lab.getVhimVersions());

		// An unknown id and a write template used for a read both give
		// READ_REQUEST_TEMPLATE_ID_INVALID.
		assertRejected(ErrorCodeEnum.READ_REQUEST_TEMPLATE_ID_INVALID, "NoSuchTemplate1", null);
		assertRejected(ErrorCodeEnum.READ_REQUEST_TEMPLATE_ID_INVALID, "CensusSurveyCreate1", null);
	}

	@Test
	public void writeRequests() {
		// The template id set on the request is validated, and the returned metadata carries it
		// back.
		assertEquals("CensusSurveyCreate1", templateManager.validateWriteRequest(request(CENSUS, Operation.Create, "CensusSurveyCreate1")).getTemplateId());

		// An Update on CensusSurveyCreate1 is rejected with OPERATION_NOT_SUPPORTED.
		assertRejected(ErrorCodeEnum.OPERATION_NOT_SUPPORTED, "CensusSurveyCreate1", request(CENSUS, Operation.Update, "CensusSurveyCreate1"));
		// The greedy regex removes everything from the first <vendor> to the last </vendor>, here
		// the single vendor element, leaving a survey response without its vendor.
		assertRejected(ErrorCodeEnum.SCHEMA_VALIDATION_FAILED, "CensusSurveyCreate1",
				request(CENSUS.replaceFirst("<vendor>.*</vendor>", ""), Operation.Create, "CensusSurveyCreate1"));
		// A truncated document that cannot be parsed also gives SCHEMA_VALIDATION_FAILED.
		assertRejected(ErrorCodeEnum.SCHEMA_VALIDATION_FAILED, "CensusSurveyCreate1", request("<clinicaldata:ClinicalData", Operation.Create, "CensusSurveyCreate1"));
		// An unknown template id on a write has its own code, separate from the read case.
		assertRejected(ErrorCodeEnum.WRITE_REQUEST_SIMPLE_INVALID_TEMPLATE_ID, "NoSuchTemplate1", request(CENSUS, Operation.Create, "NoSuchTemplate1"));
	}

	/**
	 * A template saved by the file manager is found by its id, with its VHIM versions, by a manager
	 * that loads it on the first request.
	 */
	@Test
	public void savedTemplateLoadsById() throws Exception {
		// The directory name vhim400 matches the write CDS VDM set on the metadata below.
		new File(folder.getRoot(), "vhim400").mkdir();
		SimpleStringSearchPathGenerator searchPath = new SimpleStringSearchPathGenerator();
		// The search path is the folder's URI with a trailing slash removed, so a URI ending in /
		// loses that last character.
		searchPath.setSearchPath(folder.getRoot().toURI().toString().replaceAll("/$", ""));
		TemplateCacheFileManager fileManager = new TemplateCacheFileManager();
		fileManager.setSearchPathGenerator(searchPath);
		// Persistence is switched on for the file manager before anything is saved.
		fileManager.setPersist(true);
		// The manager gets an LRU cache of at most 10 models. Asking for Census2 before it is
		// saved gives null.
		TemplateManager manager = new TemplateManager(fileManager, new TemplateCache(new LRUHashMap<String, TemplateCacheModelInterface>(10)));
		assertNull(manager.getTemplateMetaData("Census2"));

		TemplateMetaData census = new TemplateMetaData();
		census.setTemplateId("Census2");
		census.setTemplateName("Census survey (2)");
		census.setTemplateDescription("census");
		census.setWriteCdsVdm("vhim400");
		census.setOperation(Operation.Create);
		census.setVhimVersions(new String[] { "Vhim_4_00", "Vhim_5_00" });
		census.setDomainEntryPoints(Collections.singleton(DomainEntryPoint.CensusSurveyResponse));
		// The jar bytes come from the build output under target/templates, so the build has to
		// have made CensusSurveyCreate1.jar first.
		census.setTemplateJar(Files.readAllBytes(new File("target/templates/vhim400/CensusSurveyCreate1.jar").toPath()));
		fileManager.saveTemplateMetaDataToPersistence(census);

		// The same manager now finds Census2 after the earlier null, with both VHIM versions and
		// the entry point as saved, and it can supply a validator for it.
		TemplateMetaDataInterface loaded = manager.getTemplateMetaData("Census2");
		assertArrayEquals(new String[] { "Vhim_4_00", "Vhim_5_00" }, loaded.getVhimVersions());
		assertEquals(Collections.singleton(DomainEntryPoint.CensusSurveyResponse), loaded.getDomainEntryPoints());
		assertNotNull(manager.getTemplateValidator("Census2"));
	}

	/**
	 * The ids and entries the template cache lists stay whole while each of them is looked up.
	 */
	@Test
	public void cachedTemplatesCanBeListedAndLookedUp() {
		// More than one id is required, so the loops below look up more than one template.
		Set<String> templateIds = templateCache.getTemplateCacheTemplateIds();
		assertTrue(templateIds.size() > 1);
		for (String templateId : templateIds) {
			assertNotNull(templateCache.getTemplateMetaData(templateId));
		}
		for (TemplateCacheModelInterface model : templateCache.getAllTemplateCacheModels()) {
			assertNotNull(templateCache.getSchemaHelper(model.getTemplateMetaData().getTemplateId()));
		}
	}

	/**
	 * Builds a write request for the given XML and operation; the template id is set on the
	 * request separately from the XML's own templateId element.
	 */
	private static TemplateWriteRequest request(String xml, Operation operation, String templateId) {
		TemplateWriteRequest request = new TemplateWriteRequest(xml, operation);
		request.setTemplateId(templateId);
		return request;
	}

	/**
	 * Passes only if the call throws ValidationException with the expected code. A null request
	 * means a read-id check, otherwise a write validation. An accepted call fails explicitly, and
	 * any other exception escapes and fails the test.
	 */
	private void assertRejected(ErrorCodeEnum errorCode, String templateId, TemplateWriteRequest request) {
		try {
			if (request == null) {
				templateManager.validateReadTemplateId(templateId);
			} else {
				templateManager.validateWriteRequest(request);
			}
			fail("accepted " + templateId);
		} catch (ValidationException e) {
			assertEquals(errorCode, e.getErrorCode());
		}
	}
}

/*
 * Points the simulator at a folder of meta property files. It then checks the versions and active
 * filters it reports, and what it serves for a filter id: entry filters, versions and the schema
 * text read from the named file.
 */
package gov.va.med.cds.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import gov.va.med.cds.clinicaldata.FilterMetaDataInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilterServiceSimulatorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Meta files are Properties text, written in ISO-8859-1, the encoding Properties.load uses for
	 * byte streams.
	 */
	private void meta(String name, String text) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes("ISO-8859-1"));
	}

	@Test
	public void servesTheFiltersOfItsMetaFiles() throws Exception {
		File xsd = new File(folder.getRoot(), "a.xsd");
		Files.write(xsd.toPath(), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'/>".getBytes("UTF-8"));
		// Backslashes in the path are doubled because Properties reads a backslash as an escape.
		// The entry points form a comma list that yields two entry filters.
		meta("a.meta", "id=A\nvhimVersion=V1\nentryPoint=LabTestPromise, ClinicalReminder\nfile="
				+ xsd.getPath().replace("\\", "\\\\") + "\n");
		meta("noVersion.meta", "id=B\nfile=b.xsd\n");
		meta("noFile.meta", "id=C\nvhimVersion=V1\n");
		meta("test.meta", "id=D\nvhimVersion=V1\ntestOnly=true\n");
		FilterServiceSimulator simulator = new FilterServiceSimulator();
		Properties settings = new Properties();
		settings.setProperty("path", folder.getRoot().getPath());
		simulator.setTestFilters(settings);

		// B names no vhimVersion, so V1 is the only version; three meta files name V1, yet only
		// two filters count as active.
		assertEquals(Collections.singletonList("V1"), simulator.getVhimVersions());
		assertEquals(2, simulator.getActiveFilterIds("V1").size());
		FilterMetaDataInterface a = simulator.getFilterMetaData("A");
		assertEquals(2, a.getEntryFilters().size());
		assertEquals("V1", a.getVhimVersionWrappers().iterator().next().getVhimVersion());
		assertEquals("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'/>", a.getFilterSchema());
		try {
			// C has no file key, so serving its metadata fails with the filesystem schema error.
			simulator.getFilterMetaData("C");
			fail("a filter without schema file was served");
		} catch (FilterServiceException e) {
			assertEquals(ErrorCodeEnum.CANNOT_LOAD_FILTER_SCHEMA_FROM_FILESYSTEM, e.getErrorCode());
		}
	}
}

/*
 * Checks the filter manager of the full context. It validates filter XML against the shipped
 * schema and reloads a filter from persistence after the memory cache is cleared. It also checks
 * the error for an unknown filter id, that the simulator survives an unreadable meta file, and
 * that reinitializing rewrites stored filter rows in place.
 */
package gov.va.med.cds.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exception.FilterCacheException;
import gov.va.med.cds.request.ValidationException;

import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The filter manager of the running service: the shipped filter from the simulator, stored in
 * in-memory HDR and compiled into the memory cache.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class FilterManagerTest {

	static final String FILTER_ID = "SINGLE_PATIENT_ALL_DATA_FILTER";

	/**
	 * Meant to be valid under the shipped schema for this id; the validation test below swaps only
	 * its start date text.
	 */
	static final String FILTER = "<filter:filter xmlns:filter='filter' vhimVersion='Vhim_4_00'>"
			+ "<filterId>" + FILTER_ID + "</filterId>"
			+ "<patients><NationalId>1012345678V123456</NationalId></patients>"
			+ "<entryPointFilter queryName='reminders'><domainEntryPoint>ClinicalReminder</domainEntryPoint>"
			+ "<startDate>2010-01-01</startDate>"
			+ "<additionalParameters><parameter name='command'>xml</parameter></additionalParameters>"
			+ "</entryPointFilter></filter:filter>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private FilterManager filterManager;

	@Autowired
	private DataSource hdrDataSource;

	@Test
	public void validatesFilterXmlAgainstTheShippedFilterSchema() {
		filterManager.validateFilterXml(FILTER_ID, FILTER);
		try {
			// Only the start date text changes, so the schema failure must report
			// INVALID_FILTER_SCHEMA.
			filterManager.validateFilterXml(FILTER_ID, FILTER.replace("2010-01-01", "January 1st"));
			fail("a start date that is no date passed");
		} catch (ValidationException e) {
			assertEquals(ErrorCodeEnum.INVALID_FILTER_SCHEMA, e.getErrorCode());
		}
	}

	@Test
	public void loadsAFilterMissingFromMemoryFromPersistence() {
		// After clearing, validation has to fetch the schema from persistence; a count of one
		// shows only this filter was loaded back.
		filterManager.clearFilterMemoryCache();
		filterManager.validateFilterXml(FILTER_ID, FILTER);
		assertEquals(1, filterManager.getNumberOfFilterSchemasLoadedIntoFilterCache());
		assertTrue(filterManager.getFilterCacheFilterIds().contains(FILTER_ID));
	}

	@Test
	public void unknownFilterIdCannotBeRead() {
		try {
			// The id picks the schema, so well-formed XML under an unknown id fails as a
			// FilterCacheException rather than a validation error.
			filterManager.validateFilterXml("NO_SUCH_FILTER", FILTER);
			fail("an unknown filter validated");
		} catch (FilterCacheException e) {
			assertEquals(ErrorCodeEnum.UNABLE_TO_READ_FILTER_SCHEMA, e.getErrorCode());
		}
	}

	/**
	 * The simulator hands a .meta file it cannot read to the exception handler, which logs it.
	 */
	@Test
	public void unreadableMetaFileIsLoggedAndPassedOver() throws Exception {
		Files.write(folder.newFile("broken.meta").toPath(), "id=\\u12".getBytes("ISO-8859-1"));
		Properties settings = new Properties();
		settings.setProperty("path", folder.getRoot().getPath());
		FilterServiceSimulator simulator = new FilterServiceSimulator();
		simulator.setTestFilters(settings);
		// setTestFilters returns normally and registers no version, since the broken file yields
		// no filter.
		assertTrue(simulator.getVhimVersions().isEmpty());
	}

	/**
	 * Storing a filter again replaces its row and reuses the stored entry filters and versions.
	 */
	@Test
	public void reinitializingStoresTheFilterAgainInPlace() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(hdrDataSource);
		String updated = "select DATE_UPDATED from FILTER_META_DATA where FILTER_ID = ?";
		// The update time is read first so the rewrite can be compared against it.
		Timestamp before = jdbc.queryForObject(updated, Timestamp.class, FILTER_ID);
		// The four table counts joined into one string let a single comparison show that no table
		// gained or lost rows.
		String rows = "select (select count(*) from FILTER_META_DATA) || ' ' || (select count(*) from ENTRY_FILTER) || ' '"
				+ " || (select count(*) from FILTER_ENTRY_FILTER) || ' ' || (select count(*) from FILTER_VHIM_VERSION) from DUAL";
		String rowsBefore = jdbc.queryForObject(rows, String.class);
		// A short pause lets the rewrite's timestamp be strictly later than the one read above.
		Thread.sleep(5);

		filterManager.reinitializeFilterMemoryCache();

		assertTrue(jdbc.queryForObject(updated, Timestamp.class, FILTER_ID).after(before));
		// Equal counts mean the filter's row was updated rather than inserted again, and its entry
		// filters and version links were reused.
		assertEquals(rowsBefore, jdbc.queryForObject(rows, String.class));
		assertEquals(Integer.valueOf(7), jdbc.queryForObject("select count(*) from FILTER_ENTRY_FILTER e join FILTER_META_DATA f"
				+ " on f.ID = e.FILTER_META_DATA_ID where f.FILTER_ID = ?", Integer.class, FILTER_ID));
		// The cache rebuilt by reinitializing still validates the filter.
		filterManager.validateFilterXml(FILTER_ID, FILTER);
	}
}

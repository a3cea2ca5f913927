/*
 * Parses filter documents with the factory pair a read uses and checks what the filter exposes.
 * This covers the filter id and version, the national id, the EDIPI, and the resolved and excluded
 * identifier copies. It also covers the entry filters found by query name or entry point, with
 * their dates, paging and extra parameters. Helpers assemble the filter XML from fragments, so
 * each test only writes its patients and entry point filters. Invalid patients or entry points are
 * expected to end in a ValidationException carrying a specific code.
 */
package gov.va.med.cds.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.request.ValidationException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * Filters parsed as reads parse them: DefaultCdsFilterFactory with the EntryFilterFactory.
 */
public class CdsFilterTest {

	/**
	 * Smallest entry point filter, used wherever a test cares only about the patients.
	 */
	private static final String ENTRY = "<entryPointFilter><domainEntryPoint>LabTestPromise</domainEntryPoint></entryPointFilter>";

	private static CdsFilterInterface parse(String patients, String entryPointFilters) throws Exception {
		DefaultCdsFilterFactory factory = new DefaultCdsFilterFactory();
		// The factory gets its entry filter factory before create is called; the entry point
		// filters are parsed through it.
		factory.setEntryFilterFactory(new EntryFilterFactory());
		return factory.create("F", document(patients, entryPointFilters), "T", "R");
	}

	private static Document document(String patients, String entryPointFilters) throws Exception {
		return DocumentHelper.parseText("<filter:filter xmlns:filter='filter' vhimVersion='Vhim_4_00'><filterId>F</filterId>"
				+ patients + entryPointFilters + "</filter:filter>");
	}

	/**
	 * A null part leaves its element out, while an empty string writes the element with no text;
	 * the tests use each to reach different checks.
	 */
	private static String identifier(String tag, String aa, String af, String id) {
		return "<" + tag + ">" + (aa == null ? "" : "<assigningAuthority>" + aa + "</assigningAuthority>")
				+ (af == null ? "" : "<assigningFacility>" + af + "</assigningFacility>")
				+ (id == null ? "" : "<identity>" + id + "</identity>") + "</" + tag + ">";
	}

	/**
	 * Passes only on a ValidationException with exactly this code; any other exception escapes and
	 * fails the test.
	 */
	private static void assertInvalid(ErrorCodeEnum expected, String patients, String entryPointFilters) throws Exception {
		try {
			parse(patients, entryPointFilters).getPersonIdentifiers();
			fail("expected " + expected);
		} catch (ValidationException e) {
			assertEquals(expected, e.getErrorCode());
		}
	}

	@Test
	public void readsPatientsWithResolvedAndExcludedIdentifiers() throws Exception {
		// No getPersonIdentifiers call is made here, so the USDOD identifier lacking an identity
		// only has to survive parsing.
		CdsFilterInterface filter = parse("<patients><NationalId>ICN1</NationalId>"
				+ identifier("resolvedIdentifiers", "USVHA", "500", "7169")
				+ identifier("resolvedIdentifiers", "USDOD", "200DOD", null)
				+ identifier("excludeIdentifiers", "USDOD", null, null) + "</patients>", ENTRY);

		assertEquals("F", filter.getFilterId());
		assertEquals("Vhim_4_00", filter.getVhimVersion());
		assertEquals("ICN1", filter.getNationalId().getText());
		// The patients have no EdiPi element, so getEdipi is null.
		assertNull(filter.getEdipi());
		// the copies keep every part, empty where the filter had none
		Element incomplete = filter.getResolvedIdentifiers().get(1);
		assertEquals("", incomplete.elementText("identity"));
		Element excluded = filter.getExcludedIdentifiers().get(0);
		assertEquals("USDOD", excluded.elementText("assigningAuthority"));
		assertEquals("", excluded.elementText("assigningFacility"));
		// Unlike the resolved copy above, the excluded copy gets an empty facility but no identity
		// element at all.
		assertNull(excluded.element("identity"));
	}

	@Test
	public void readsTheEdipiBeforeResolvedIdentifiers() throws Exception {
		List<PersonIdentifierInterface> ids = parse("<patients>" + identifier("EdiPi", "USDOD", "200DOD", "99")
				+ identifier("resolvedIdentifiers", "USVHA", "500", "7169") + "</patients>", ENTRY)
				.getPersonIdentifiers();
		// An EDIPI with content is the only person identifier returned; the resolved identifier is
		// not added beside it.
		assertEquals(1, ids.size());
		assertEquals("99", ids.get(0).getIdentity());

		// An empty EdiPi element is passed over, and the resolved identifier is used instead; its
		// toString is authority/facility/identity.
		ids = parse("<patients><EdiPi/>" + identifier("resolvedIdentifiers", "USVHA", "500", "7169") + "</patients>",
				ENTRY).getPersonIdentifiers();
		assertEquals("USVHA/500/7169", ids.get(0).toString());
	}

	@Test
	public void rejectsFiltersWithoutUsablePatientsOrEntryPoints() throws Exception {
		assertInvalid(ErrorCodeEnum.NO_PATIENT_IDS_REQUESTED, "", ENTRY);
		// A national id alone is not enough, because parsing does not turn it into identifiers;
		// without resolved identifiers or an EDIPI, no patients are requested.
		assertInvalid(ErrorCodeEnum.NO_PATIENT_IDS_REQUESTED, "<patients><NationalId>ICN1</NationalId></patients>", ENTRY);
		// An authority of one space counts as missing, as the empty facility and identity below
		// do.
		assertInvalid(ErrorCodeEnum.PATIENT_ID_MISSING_ASSIGNING_AUTHORITY,
				"<patients>" + identifier("resolvedIdentifiers", " ", "500", "1") + "</patients>", ENTRY);
		assertInvalid(ErrorCodeEnum.PATIENT_ID_MISSING_ASSIGNING_FACILITY,
				"<patients>" + identifier("resolvedIdentifiers", "USVHA", "", "1") + "</patients>", ENTRY);
		assertInvalid(ErrorCodeEnum.PATIENT_ID_MISSING_IDENTITY,
				"<patients>" + identifier("resolvedIdentifiers", "USVHA", "500", "") + "</patients>", ENTRY);
		assertInvalid(ErrorCodeEnum.EDIPI_PATIENT_ID_MISSING_ASSIGNING_FACILITY,
				"<patients>" + identifier("EdiPi", "USDOD", "", "99") + "</patients>", ENTRY);
		assertInvalid(ErrorCodeEnum.EDIPI_PATIENT_ID_MISSING_IDENTITY,
				"<patients>" + identifier("EdiPi", "USDOD", "200DOD", "") + "</patients>", ENTRY);
		// With neither patients nor entry points, the entry point code is the one reported.
		assertInvalid(ErrorCodeEnum.NO_ENTRYPOINTS_IN_FILTER, "", "");
		// Two identical entry point filters, with the same domain entry point and no query name,
		// fail as a marshalling error even though the patients are empty too.
		assertInvalid(ErrorCodeEnum.ERROR_MARSHALLING_FILTER_XML, "", ENTRY + ENTRY);
	}

	/**
	 * A filter whose id is unknown is built without a factory of the service's.
	 */
	@Test
	public void filterBuiltWithoutAFactoryReadsItsEntryPointFilters() throws Exception {
		// Built straight from the document, with no factory and no patients, the filter still
		// reads its entry point filters.
		CdsFilter filter = new CdsFilter(document("", ENTRY), "T", "R");
		assertEquals("LabTestPromise", filter.getEntryFilter("LabTestPromise").getDomainEntryPoint());
	}

	@Test
	public void readsEachEntryPointFilter() throws Exception {
		CdsFilterInterface filter = parse(
				"<patients>" + identifier("resolvedIdentifiers", "USVHA", "500", "7169") + "</patients>",
				"<entryPointFilter queryName='recent' isPatientCentric='false'><domainEntryPoint>LabTestPromise</domainEntryPoint>"
						+ "<endDate>2011-03-31</endDate><facilityId>500</facilityId><pageNumber>2</pageNumber><pageSize>10</pageSize>"
						+ "<additionalParameters><parameter name='status' default='final'/><parameter name='none'/>"
						+ "<parameter name='codes' type='list'><value>A</value><value>B</value></parameter>"
						+ "<parameter name='drawn' type='dateRange'><begin>2011-01-10</begin><end>2011-01-20</end></parameter>"
						+ "</additionalParameters></entryPointFilter>"
						+ "<entryPointFilter><domainEntryPoint>ClinicalReminder</domainEntryPoint>"
						+ "<recordIdentifiers><recordIdentifier>r1</recordIdentifier></recordIdentifiers></entryPointFilter>");

		// An entry filter is found by its queryName when it has one, and otherwise by its domain
		// entry point, as the ClinicalReminder lookup shows.
		EntryFilterInterface recent = filter.getEntryFilter("recent");
		assertTrue(recent.useDates());
		// Only an end date is given, yet dates are used and a start date is filled in, landing in
		// year 1841.
		assertEquals(1841, recent.getStartDate().get(Calendar.YEAR));
		// The end date is moved to the last hour of its own day, keeping its day of month.
		assertEquals(23, recent.getEndDate().get(Calendar.HOUR_OF_DAY));
		assertEquals(31, recent.getEndDate().get(Calendar.DAY_OF_MONTH));
		// isPatientCentric='false' makes the filter site-centric, and pageNumber with pageSize
		// make it a paging filter. With no SAML token the token string is empty, and the entry
		// filter hands back the filter's resolved identifiers.
		assertTrue(recent.isSiteCentricFilter());
		assertTrue(recent.isPagingFilter());
		assertEquals("", recent.getSamlTokenAsString());
		assertEquals("7169", recent.getPersonIdentifiers().get(0).getIdentity());

		ParameterMapInterface parameters = recent.getAdditionalParametersMap();
		// Parameter names keep document order. A parameter without text takes its default
		// attribute, and one with neither has a null value.
		assertEquals(Arrays.asList("status", "none", "codes", "drawn"), Arrays.asList(parameters.getFilterParameterNames().toArray()));
		assertEquals("final", parameters.getParameterValue("status").getValue());
		assertNull(parameters.getParameterValue("none"));
		// A list parameter collects its value children in order.
		assertEquals(Arrays.asList("A", "B"), parameters.getParameterValue("codes").getValue());
		QueryParameter<?> drawn = parameters.getParameterValue("drawn");
		assertEquals("dateRange", drawn.getType());
		// A dateRange value is a map keyed begin and end; the begin comes back one day earlier and
		// the end one day later than written.
		assertEquals(9, ((Map<?, Calendar>) drawn.getValue()).get("begin").get(Calendar.DAY_OF_MONTH));
		assertEquals(21, ((Map<?, Calendar>) drawn.getValue()).get("end").get(Calendar.DAY_OF_MONTH));

		EntryFilterInterface reminders = filter.getEntryFilter("ClinicalReminder");
		// With no dates useDates is false, and with no isPatientCentric attribute and no paging
		// elements the filter is neither site-centric nor paging.
		assertFalse(reminders.useDates());
		assertTrue(reminders.hasRecordIdentifiers());
		assertFalse(reminders.isSiteCentricFilter());
		assertFalse(reminders.isPagingFilter());
	}
}

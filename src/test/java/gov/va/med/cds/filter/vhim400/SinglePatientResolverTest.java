/*
 * Resolves a filter's national id into resolved identifiers through a stubbed correlation service.
 * Correlated identifiers are added in the service's order and excluded ones are removed. Filters
 * without a national id are left as they are. Each way of ending with no patient to read raises
 * its own error code.
 */
package gov.va.med.cds.filter.vhim400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import gov.va.med.cds.common.person.correlation.PersonIdentifierCorrelationServiceInterface;
import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.FilterPatientResolverException;
import gov.va.med.cds.filter.PersonIdentifierBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class SinglePatientResolverTest {

	/** Correlates national id ICN1 with three identifiers, and nothing else. */
	private final PersonIdentifierCorrelationServiceInterface correlation = new PersonIdentifierCorrelationServiceInterface() {
		// The stub matches only when the resolver asks with authority USVHA, so passing tests also
		// show the authority used. Any other id gets an empty collection, which drives the
		// NO_PATIENT_IDS_RESOLVED case.
		public Collection<PersonIdentifierInterface> obtainPersonIdentifiers(PersonIdentifierInterface nationalId) {
			Collection<PersonIdentifierInterface> ids = new ArrayList<PersonIdentifierInterface>();
			if ("ICN1".equals(nationalId.getIdentity()) && "USVHA".equals(nationalId.getAssigningAuthority())) {
				ids.add(PersonIdentifierBuilder.build("USVHA", "500", "7169"));
				ids.add(PersonIdentifierBuilder.build("USVHA", "516", "88"));
				ids.add(PersonIdentifierBuilder.build("USDOD", "200DOD", "99"));
			}
			return ids;
		}
	};

	private Document resolve(String patients) throws Exception {
		SinglePatientResolver resolver = new SinglePatientResolver();
		resolver.setPatientIdentifierCorrelationService(correlation);
		Document filter = DocumentHelper.parseText("<filter:filter xmlns:filter='filter'><filterId>F</filterId>"
				+ patients + "<entryPointFilter/></filter:filter>");
		// assertSame shows the resolver edits the given document and returns it, not a copy.
		Document resolved = resolver.resolveIdentifiersInFilter("F", filter);
		assertSame(filter, resolved);
		return resolved;
	}

	@SuppressWarnings("unchecked")
	private static List<String> resolvedIdentities(Document filter) {
		List<String> identities = new ArrayList<String>();
		// Reads resolvedIdentifiers in document order as authority/facility/identity; an absent
		// part appears as "null" in the string.
		for (Element id : (List<Element>) filter.getRootElement().element("patients").elements("resolvedIdentifiers")) {
			identities.add(id.elementText("assigningAuthority") + "/" + id.elementText("assigningFacility") + "/"
					+ id.elementText("identity"));
		}
		return identities;
	}

	private void assertUnresolved(ErrorCodeEnum expected, String patients) throws Exception {
		try {
			resolve(patients);
			fail("expected " + expected);
		} catch (FilterPatientResolverException e) {
			assertEquals(expected, e.getErrorCode());
		}
	}

	@Test
	public void addsTheCorrelatedIdentifiersLessTheExcludedOnes() throws Exception {
		assertEquals("[USVHA/500/7169, USVHA/516/88, USDOD/200DOD/99]",
				resolvedIdentities(resolve("<patients><NationalId>ICN1</NationalId></patients>")).toString());

		// The national id is padded with spaces and still correlates. An exclusion with all three
		// parts removes only that identifier. One with only an authority removes every identifier
		// of that authority, leaving USVHA/500/7169.
		Document filter = resolve("<patients><NationalId> ICN1 </NationalId>"
				+ "<excludeIdentifiers><assigningAuthority>USVHA</assigningAuthority><assigningFacility>516</assigningFacility>"
				+ "<identity>88</identity></excludeIdentifiers>"
				+ "<excludeIdentifiers><assigningAuthority>USDOD</assigningAuthority></excludeIdentifiers></patients>");
		assertEquals("[USVHA/500/7169]", resolvedIdentities(filter).toString());
	}

	@Test
	public void leavesFiltersWithoutNationalIdAsTheyAre() throws Exception {
		// With no national id nothing is added, and the given resolved identifier stays the only
		// one.
		Document filter = resolve("<patients><resolvedIdentifiers><assigningAuthority>USVHA</assigningAuthority>"
				+ "<assigningFacility>500</assigningFacility><identity>1</identity></resolvedIdentifiers></patients>");
		assertEquals("[USVHA/500/1]", resolvedIdentities(filter).toString());
	}

	@Test
	public void failsWhenNoPatientIsLeftToRead() throws Exception {
		// A missing patients element and an empty one both mean no ids were requested.
		assertUnresolved(ErrorCodeEnum.NO_PATIENT_IDS_REQUESTED, "");
		assertUnresolved(ErrorCodeEnum.NO_PATIENT_IDS_REQUESTED, "<patients/>");
		// Two national ids are rejected rather than resolving either one.
		assertUnresolved(ErrorCodeEnum.MULTIPLE_NATIONAL_IDS_IN_FILTER,
				"<patients><NationalId>ICN1</NationalId><NationalId>ICN2</NationalId></patients>");
		// ICN2 correlates to nothing in the stub.
		assertUnresolved(ErrorCodeEnum.NO_PATIENT_IDS_RESOLVED, "<patients><NationalId>ICN2</NationalId></patients>");
		// Excluding both authorities removes all three correlated identifiers.
		assertUnresolved(ErrorCodeEnum.ALL_PATIENT_IDS_EXCLUDED, "<patients><NationalId>ICN1</NationalId>"
				+ "<excludeIdentifiers><assigningAuthority>USVHA</assigningAuthority></excludeIdentifiers>"
				+ "<excludeIdentifiers><assigningAuthority>USDOD</assigningAuthority></excludeIdentifiers></patients>");
	}
}

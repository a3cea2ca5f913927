/*
 * Checks two parsers on fixed strings: VistaPersonName splitting a VistA name into prefix, given,
 * middle, family, suffix and title, and VistaGlobalParser turning lab global nodes into
 * LabTestsParsedFromGlobal objects keyed by the last subscript of each node.
 */
package gov.va.med.cds.persistence.hibernate.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class VistaParsersTest {

	@Test
	public void vistaNamesAreSplitIntoTheirParts() {
		// The part before the comma is the family name; after it the first word is the given name
		// and the rest the middle name, while JR and MD become suffix and title.
		assertName(new VistaPersonName("SMITH,JOHN ALBERT JR MD"), "", "JOHN", "ALBERT", "SMITH", "JR", "MD");
		// DR before the given name goes to the prefix.
		assertName(new VistaPersonName("DOE,DR JANE"), "DR", "JANE", "", "DOE", "", "");
		assertName(new VistaPersonName("VAN DER BERG,ANNA MARIA LOUISE III"), "", "ANNA", "MARIA LOUISE",
				"VAN DER BERG", "III", "");
		// A suffix never takes the place of the given name.
		assertName(new VistaPersonName("PATIENT,JR"), "", "JR", "", "PATIENT", "", "");
		// With no comma the whole string is the family name.
		assertName(new VistaPersonName("CHER"), "", "", "", "CHER", "", "");
		// A string of only a comma and spaces yields no components.
		assertFalse(new VistaPersonName(" , ").hasNameComponents());
	}

	@Test
	public void labGlobalNodesAreParsedByTestFieldNumber() {
		// Lines end in either \n or \r\n; the line that is not a node is skipped, while node 0 is
		// kept, which gives three entries.
		String global = "^LR(12345,\"CH\",6899487.8899,0)=\"3100512.103^^^^^500\"\n"
				+ "^LR(12345,\"CH\",6899487.8899,2)=\"5.2^H^1!83!84!2345^102^!3.5!5.0!2.0!8.0!!!mg/dL^^^^500\"\r\n"
				+ "^LR(12345,\"CH\",6899487.8899,4)=\"140^^7!90!91!2951^^!136!145\"\n"
				+ "not a node\n";
		Map<String, LabTestsParsedFromGlobal> tests = new VistaGlobalParser().parseGlobal(global);

		assertEquals(3, tests.size());
		LabTestsParsedFromGlobal glucose = tests.get("2");
		// Split on ^, the third piece split on ! gives the NLT code 84 and the LOINC 2345, and the
		// fourth piece is the verifier. The fifth piece, split on !, gives low, high, critical low
		// and critical high, with the units in its eighth slot. The tenth piece is the performing
		// organization.
		assertEquals("H", glucose.getValueInterpretation());
		assertEquals("84", glucose.getNltReportedTestCode());
		assertEquals("2345", glucose.getLoincCode());
		assertEquals("102", glucose.getVerifier());
		assertEquals("3.5", glucose.getReferenceLow());
		assertEquals("5.0", glucose.getReferenceHigh());
		assertEquals("2.0", glucose.getCriticalLow());
		assertEquals("8.0", glucose.getCriticalHigh());
		assertEquals("mg/dL", glucose.getUnitsOfMeasure());
		assertEquals("500", glucose.getPerormanceOrgCode());

		LabTestsParsedFromGlobal sodium = tests.get("4");
		// Pieces missing from the shorter sodium node come back as empty strings, not null.
		assertEquals("", sodium.getValueInterpretation());
		assertEquals("145", sodium.getReferenceHigh());
		assertEquals("", sodium.getCriticalLow());
		assertEquals("", sodium.getPerormanceOrgCode());
		// An empty global gives an empty map.
		assertTrue(new VistaGlobalParser().parseGlobal("").isEmpty());
	}

	/**
	 * Compares every part, and also requires hasNameComponents to be true.
	 */
	private static void assertName(VistaPersonName name, String prefix, String given, String middle, String family,
			String suffix, String title) {
		assertEquals(prefix, name.getPrefix());
		assertEquals(given, name.getGiven());
		assertEquals(middle, name.getMiddle());
		assertEquals(family, name.getFamily());
		assertEquals(suffix, name.getSuffix());
		assertEquals(title, name.getTitle());
		assertTrue(name.hasNameComponents());
	}
}

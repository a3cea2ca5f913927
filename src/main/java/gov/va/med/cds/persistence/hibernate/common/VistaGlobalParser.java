package gov.va.med.cds.persistence.hibernate.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses the lab result nodes of a VistA global listing, one node per line as M writes them:
 * 
 * <pre>
 * ^LR(12345,"CH",6899487.8899,2)="5.2^H^1!83!84!2345^102^!3.5!5.0!2.0!8.0!!!mg/dL^^^^500"
 * </pre>
 * 
 * The last subscript is the lab test field number. The node value's "^" pieces are: 1 the result,
 * 2 the flag (value interpretation), 3 the test codes separated by "!" (ordered test, NLT ordered
 * code, NLT reported code, LOINC code), 4 the verifier, 5 the ranges separated by "!" (specimen,
 * reference low, reference high, critical low, critical high, therapeutic low, therapeutic high,
 * units) and 9 the performing institution. Lines that are not nodes are skipped.
 */
public class VistaGlobalParser {

	/**
	 * This marks the end of the node reference and the start of its quoted value.
	 */
	private static final String NODE_VALUE_START = ")=\"";

	/**
	 * @return the parsed tests keyed by their field number
	 */
	public Map<String, LabTestsParsedFromGlobal> parseGlobal(String global) {
		Map<String, LabTestsParsedFromGlobal> labTests = new HashMap<String, LabTestsParsedFromGlobal>();
		// Both CRLF and LF line ends are accepted.
		for (String line : global.split("\\r?\\n")) {
			line = line.trim();
			int valueStart = line.indexOf(NODE_VALUE_START);
			// Lines must start with "^", hold ")=\"" and end with a quote. Any other line is
			// skipped.
			if (!line.startsWith("^") || valueStart < 0 || !line.endsWith("\"")) {
				continue;
			}
			String reference = line.substring(0, valueStart);
			// The reference ends before ")". For ^LR(12345,"CH",6899487.8899,2 the field number is
			// "2".
			String fieldNumber = reference.substring(reference.lastIndexOf(',') + 1).trim();
			// This drops the enclosing quotes and turns M's doubled quotes back into single ones.
			String value = line.substring(valueStart + NODE_VALUE_START.length(), line.length() - 1).replace("\"\"", "\"");

			LabTestsParsedFromGlobal labTest = new LabTestsParsedFromGlobal();
			labTest.setValueInterpretation(piece(value, "\\^", 2));
			String testCodes = piece(value, "\\^", 3);
			labTest.setNltReportedTestCode(piece(testCodes, "!", 3));
			labTest.setLoincCode(piece(testCodes, "!", 4));
			labTest.setVerifier(piece(value, "\\^", 4));
			String ranges = piece(value, "\\^", 5);
			labTest.setReferenceLow(piece(ranges, "!", 2));
			labTest.setReferenceHigh(piece(ranges, "!", 3));
			labTest.setCriticalLow(piece(ranges, "!", 4));
			labTest.setCriticalHigh(piece(ranges, "!", 5));
			labTest.setUnitsOfMeasure(piece(ranges, "!", 8));
			labTest.setPerormanceOrgCode(piece(value, "\\^", 9));
			// When a field number repeats, the later line wins.
			labTests.put(fieldNumber, labTest);
		}
		return labTests;
	}

	/**
	 * @return the 1-based piece of the text, trimmed, or "" when there is no such piece
	 */
	private static String piece(String text, String delimiter, int number) {
		// The limit -1 keeps trailing empty pieces, so piece positions hold. The caller escapes
		// "^" because split takes a regex.
		String[] pieces = text.split(delimiter, -1);
		// For "a!b!c", piece 2 is "b" and piece 5 is "".
		return pieces.length < number ? "" : pieces[number - 1].trim();
	}
}

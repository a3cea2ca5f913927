/*
 * Checks the formatting that fills an error code's client message with values, including null
 * values, a null array and text that itself looks like a pattern.
 */
package gov.va.med.cds.exceptionframework;

import static org.junit.Assert.assertEquals;

import gov.va.med.cds.exception.ErrorCodeEnum;

import org.junit.Test;

public class ExceptionUtilTest {

	@Test
	public void formatsValuesIntoTheClientMessage() {
		assertEquals("Cannot save template T1: disk full",
				ExceptionUtil.formatMessage(ErrorCodeEnum.CANNOT_SAVE_TEMPLATE.getClientMessage(),
						new String[] { "T1", "disk full" }));
	}

	@Test
	public void leavesNullAndMissingValuesEmpty() {
		String template = ErrorCodeEnum.CANNOT_LOAD_FILTER_SCHEMA_FROM_PERSISTENCE.getClientMessage();
		// Both slots of this template come out empty, leaving the double space and the bare
		// trailing colon, whether the one value is null or the whole array is.
		assertEquals("Cannot load filter schema  from persistence: ",
				ExceptionUtil.formatMessage(template, new String[] { null }));
		assertEquals("Cannot load filter schema  from persistence: ", ExceptionUtil.formatMessage(template, null));
	}

	@Test
	public void rootCauseMessageSurvivesASecondFormatting() {
		String template = ErrorCodeEnum.ROOT_CAUSE_MSG.getClientMessage();
		String text = "Non CDS exception: can't read {0} at 'x'";
		String once = ExceptionUtil.formatMessage(template, new String[] { text });
		// Formatting twice with the root-cause template gives back the original text, so braces
		// and apostrophes inside a value are kept literally instead of read as placeholders or
		// quotes.
		assertEquals(text, ExceptionUtil.formatMessage(template, new String[] { once }));
	}
}

/*
 * Turns exceptions into response documents through the exception handler and checks the results.
 * The template id, the request id, the error code and the display message are all checked. It also
 * checks whether an entry lands under errors or warnings, and that hasErrors reflects this.
 */
package gov.va.med.cds.exceptionframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.persistence.ReadException;

import org.dom4j.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class ExceptionHandlerTest {

	@Test
	public void cdsExceptionBecomesAnErrorDocumentOfItsSeverity() {
		// With no template id, the response template follows the application name: "CDS" gives
		// CdsResponse400 here and "PATHWAYS" gives PathwaysResponse400 below.
		Document error = ExceptionHandler.handleException(new ReadException(
				ErrorCodeEnum.READ_REQUEST_ALL_DATASOURCES_FAILED, "site 500 down"), null, "R1", "CDS");

		assertEquals("clinicaldata", error.getRootElement().getNamespaceURI());
		assertEquals("CdsResponse400", error.valueOf("/*/templateId"));
		assertEquals("R1", error.valueOf("/*/requestId"));
		assertEquals("READ_REQUEST_ALL_DATASOURCES_FAILED", error.valueOf("/*/errorSection/errors/error/errorCode"));
		// The display message is the error code's client message with the exception's own text
		// filled in.
		assertEquals("All data sources failed: site 500 down",
				error.valueOf("/*/errorSection/errors/error/displayMessage"));
		assertTrue(ExceptionHandler.hasErrors(error, "CdsResponse400"));

		// This code is reported as a warning: the entry goes under warnings and no errors element
		// is written. A null request id becomes a fixed placeholder.
		Document warning = ExceptionHandler.handleException(new ReadException(
				ErrorCodeEnum.INVALID_ASSIGNING_FACILITIES_IN_FILTER_XML_REQUEST, "[999]"), null, null, "PATHWAYS");
		assertEquals("PathwaysResponse400", warning.valueOf("/*/templateId"));
		assertEquals("request_id_not_set", warning.valueOf("/*/requestId"));
		assertEquals(1, warning.selectNodes("/*/errorSection/warnings/warning/displayMessage").size());
		assertTrue(warning.selectNodes("/*/errorSection/errors").isEmpty());
	}

	@Test
	public void plainExceptionIsReportedOnceAsRootCause() {
		// An exception that isn't a CDS one maps to ROOT_CAUSE_MSG. Its message is one prefix
		// followed by the exception's toString, with the prefix not repeated.
		Document error = ExceptionHandler.handleException(new IllegalStateException("disk full"), "CdsResponse400",
				"R2", "CDS");

		assertEquals("ROOT_CAUSE_MSG", error.valueOf("/*/errorSection/errors/error/errorCode"));
		String message = error.valueOf("/*/errorSection/errors/error/displayMessage");
		assertEquals("Non CDS exception occured in CDS Application: java.lang.IllegalStateException: disk full",
				message);
	}

	@Test
	public void blankTemplateIdWithoutApplicationNameAnswersTheCdsResponse() {
		// A template id of only a space is treated as missing, and a null application name still
		// falls back to the CDS response template.
		Document plain = ExceptionHandler.handleException(new IllegalStateException("x"), " ", "R4", null);
		assertEquals("CdsResponse400", plain.valueOf("/*/templateId"));

		// The six-argument form also takes filter XML and a filter id; an empty template id and
		// application name give the same fallback and the same root-cause code.
		Document filterAware = ExceptionHandler.handleException(new IllegalStateException("x"), "", "<filter/>",
				"SINGLE_PATIENT_ALL_DATA_FILTER", "R5", "");
		assertEquals("CdsResponse400", filterAware.valueOf("/*/templateId"));
		assertEquals("ROOT_CAUSE_MSG", filterAware.valueOf("/*/errorSection/errors/error/errorCode"));
	}

	@Test
	public void documentWithoutErrorSectionHasNoErrors() {
		// A document built empty with a patient has no error section, so hasErrors answers false
		// rather than failing.
		assertFalse(ExceptionHandler.hasErrors(ExceptionHandler.getClinicalDataResponse()
				.buildEmptyClinicalDocumentWithPatient("CdsResponse400", "R3"), "CdsResponse400"));
	}
}

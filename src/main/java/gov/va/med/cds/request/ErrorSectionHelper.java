package gov.va.med.cds.request;

import gov.va.med.cds.exceptionframework.ExceptionInfo;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Builds the errorSection child of a response document's root. Each error goes, by its logging
 * severity, into warnings/warning, errors/error or fatalErrors/fatalError, with its errorCode and
 * its client message as displayMessage.
 */
public class ErrorSectionHelper implements ErrorSectionHelperInterface {

	private static final String ERROR_SECTION = "errorSection";

	public Document buildErrorSection(Document theDocument, ExceptionInfo theExceptionInfo, String theRequestId) {
		Element root = theDocument.getRootElement();
		// An existing errorSection is reused, so repeated calls build up one section.
		Element errorSection = root.element(ERROR_SECTION);
		if (errorSection == null) {
			errorSection = root.addElement(ERROR_SECTION);
		}
		// The logging severity's name must equal an ErrorType constant's name, or valueOf throws
		// IllegalArgumentException.
		String[] names = namesOf(ErrorType.valueOf(theExceptionInfo.getLoggingSeverity().name()));
		Element list = errorSection.element(names[0]);
		if (list == null) {
			list = errorSection.addElement(names[0]);
		}
		// Each call adds exactly one item to its list.
		Element error = list.addElement(names[1]);
		error.addElement("errorCode").setText(String.valueOf(theExceptionInfo.getErrorCode()));
		error.addElement("displayMessage").setText(theExceptionInfo.getClientMessage());
		return theDocument;
	}

	public int getErrorCount(ErrorType aTypeOfError, Document theDocument) {
		if (aTypeOfError == ErrorType.ALL) {
			// ALL counts the three kinds together.
			return getErrorCount(ErrorType.WARNING, theDocument) + getErrorCount(ErrorType.ERROR, theDocument)
					+ getErrorCount(ErrorType.FATAL, theDocument);
		}
		String[] names = namesOf(aTypeOfError);
		// Only items under the root's errorSection are counted.
		return theDocument.getRootElement().selectNodes(ERROR_SECTION + "/" + names[0] + "/" + names[1]).size();
	}

	/**
	 * @return the list element's name and its items' name
	 */
	private static String[] namesOf(ErrorType errorType) {
		switch (errorType) {
		case WARNING:
			return new String[] { "warnings", "warning" };
		case FATAL:
			return new String[] { "fatalErrors", "fatalError" };
		// ERROR, and any other type that reaches here, goes to errors/error.
		default:
			return new String[] { "errors", "error" };
		}
	}
}

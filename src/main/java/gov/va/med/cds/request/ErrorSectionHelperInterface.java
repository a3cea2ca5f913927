package gov.va.med.cds.request;

import gov.va.med.cds.exceptionframework.ExceptionInfo;

import org.dom4j.Document;

/**
 * <p>
 * Interface for Services that build the errors section of the output document.
 * </p>
 */
public interface ErrorSectionHelperInterface {

    /**
     * Error severities, plus ALL, used to choose which errors getErrorCount counts.
     */
    public enum ErrorType {
        WARNING, ERROR, FATAL, ALL
    }

    /**
     * @param theDocument
     * @param theExceptionInfo
     * @param theRequestId
     */
    public Document buildErrorSection(Document theDocument, ExceptionInfo theExceptionInfo, String theRequestId);

    public int getErrorCount(ErrorType aTypeOfError, Document theDocument);

}

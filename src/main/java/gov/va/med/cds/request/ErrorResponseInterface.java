package gov.va.med.cds.request;

import gov.va.med.cds.exceptionframework.ExceptionInfo;

import java.util.List;

/**
 * An error response: the exceptions it reports.
 */
public interface ErrorResponseInterface {

	public List<ExceptionInfo> getExceptionInfos();

	public void setExceptionInfos(List<ExceptionInfo> exceptionInfos);
}

package gov.va.med.cds.exceptionframework;

import gov.va.med.cds.request.ErrorResponseInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the abstract super type for the
 * several hierarchies of concrete error structures (e.g.
 * for CDS, for Pathways, etc.).
 */

public abstract class AbstractErrorResponse implements ErrorResponseInterface {
	
	/**
	 * Created lazily so callers never see null, unless null is passed to the setter.
	 */
	private List<ExceptionInfo> exceptionInfos = null;
	/* @see gov.va.med.cds.request.ErrorResponseInterface#getExceptionInfos() */
	
	
	public List<ExceptionInfo> getExceptionInfos() {
		
		// A null set through the setter is replaced with a new empty list on the next read.
		if (exceptionInfos == null) {
			exceptionInfos = new ArrayList<ExceptionInfo>();
		}
		return exceptionInfos;
	}
	/* @see gov.va.med.cds.request.ErrorResponseInterface#setExceptionInfos(java.util.List) */
	public void setExceptionInfos(List<ExceptionInfo> exceptionInfos) {
		// The list is stored as given, so later changes by the caller show through.
		this.exceptionInfos = exceptionInfos;
	}

	
}

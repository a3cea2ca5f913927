package gov.va.med.cds.request;

import gov.va.med.cds.clinicaldata.Operation;

/**
 * Interface for a create request, pairs with the @see Operation Object
 */
public interface WriteRequestInterface {
	/**
	 * A write request carries its operation, raw data string, request id and template id together.
	 */
	public void setOperation(Operation operation);
	public void setRequestData(String data);
	public String getRequestData();
	public void setRequestId(String requestId);
	public void setTemplateId(String templateId);
	public String getRequestId();
	public String getTemplateId();
	public Operation getOperation();
}

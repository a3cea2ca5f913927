/*
 * Carries one write request's XML and operation, both set at construction, along with a request id
 * and a template id. TemplateManager.validateWriteRequest checks the operation against the
 * template's own and validates the XML against the template's schema.
 */
package gov.va.med.cds.template;

import gov.va.med.cds.clinicaldata.Operation;
import gov.va.med.cds.request.WriteRequestInterface;

/**
 * A write request for a template: the request XML and the operation to perform with it.
 */
public class TemplateWriteRequest implements WriteRequestInterface {

	private Operation operation;
	private String requestData;
	private String requestId;
	private String templateId;

	/**
	 * The request id and template id stay null here and must be set before the request is
	 * validated.
	 */
	public TemplateWriteRequest(String requestData, Operation operation) {
		this.requestData = requestData;
		this.operation = operation;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public String getRequestData() {
		return requestData;
	}

	public void setRequestData(String requestData) {
		this.requestData = requestData;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
}

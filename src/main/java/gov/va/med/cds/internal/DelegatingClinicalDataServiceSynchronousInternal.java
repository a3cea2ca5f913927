/*
 * Only readClinicalData has logic: the create, write, update, delete and append calls pass their
 * arguments unchanged to the internal service. All three collaborators arrive through setters and
 * must be set before a read, since it consults the map first and the helper on the split path. A
 * split read returns the delegates' documents concatenated: entry points in the helper's order,
 * then the delegates of each in the helper's order.
 */
package gov.va.med.cds.internal;

import gov.va.med.cds.filter.MultipleEntryPointFilterHelper;
import gov.va.med.cds.filter.SingleEntryPointFilterInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;

/**
 * The delegating layer between the template request processor and the internal service. A read
 * whose filter id has several entry points (multipleEntryPointFilterId, shared with the helper) is
 * split into single entry point filters, each read by the delegates of its entry point with that
 * entry point's template; every other read, and every write, goes to the internal service.
 */
public class DelegatingClinicalDataServiceSynchronousInternal implements ClinicalDataServiceSynchronousInternalInterface {
	private ClinicalDataServiceSynchronousInternalInterface clinicalDataServiceSynchronousInternal;
	private MultipleEntryPointFilterHelper multipleEntryPointFilterHelper;
	/**
	 * Only the keys are consulted here; the lists they map to are never read by this class.
	 */
	private Map<String, List<String>> multipleEntryPointFilterId;

	public List<Document> readClinicalData(String filterRequest, String filterId, String templateId, String requestId) {
		if (!multipleEntryPointFilterId.containsKey(filterId)) {
			return clinicalDataServiceSynchronousInternal.readClinicalData(filterRequest, filterId, templateId, requestId);
		}
		List<Document> results = new ArrayList<Document>();
		// Each piece carries its entry point and the filter text sent for it.
		for (SingleEntryPointFilterInfo filterInfo : multipleEntryPointFilterHelper
				.convertMultipleEntryPointFilterToSingleEntryPointFilter(filterRequest, filterId)) {
			String entryPoint = filterInfo.getDomainEntryPoint();
			for (ClinicalDataServiceSynchronousInternalInterface delegate : multipleEntryPointFilterHelper
					.getClinicalDataSynchronousServiceFromEntryPointFilterMap(entryPoint)) {
				// The multiple entry point filter id is passed on unchanged while the template is
				// swapped for the entry point's; example: entry points A with two delegates and B
				// with one make three calls, giving A's first, A's second, then B's documents.
				results.addAll(delegate.readClinicalData(filterInfo.getSingleEntryPointFilter(), filterId,
						multipleEntryPointFilterHelper.getTemplateId(entryPoint), requestId));
			}
		}
		// Empty, not null, when the helper yields no pieces or no delegates.
		return results;
	}

	public Document createClinicalData(String createRequest, String templateId, String requestId) {
		return clinicalDataServiceSynchronousInternal.createClinicalData(createRequest, templateId, requestId);
	}

	public List<Document> writeClinicalData(String createRequest, String templateId, String requestId) {
		return clinicalDataServiceSynchronousInternal.writeClinicalData(createRequest, templateId, requestId);
	}

	public Document updateClinicalData(String updateRequest, String templateId, String requestId) {
		return clinicalDataServiceSynchronousInternal.updateClinicalData(updateRequest, templateId, requestId);
	}

	public Document deleteClinicalData(String deleteRequest, String templateId, String requestId) {
		return clinicalDataServiceSynchronousInternal.deleteClinicalData(deleteRequest, templateId, requestId);
	}

	public Document appendClinicalData(String appendRequest, String templateId, String requestId) {
		return clinicalDataServiceSynchronousInternal.appendClinicalData(appendRequest, templateId, requestId);
	}

	public void setClinicalDataServiceSynchronousInternal(
			ClinicalDataServiceSynchronousInternalInterface clinicalDataServiceSynchronousInternal) {
		this.clinicalDataServiceSynchronousInternal = clinicalDataServiceSynchronousInternal;
	}

	public void setMultipleEntryPointFilterHelper(MultipleEntryPointFilterHelper multipleEntryPointFilterHelper) {
		this.multipleEntryPointFilterHelper = multipleEntryPointFilterHelper;
	}

	public void setMultipleEntryPointFilterId(Map<String, List<String>> multipleEntryPointFilterId) {
		this.multipleEntryPointFilterId = multipleEntryPointFilterId;
	}
}

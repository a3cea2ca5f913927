/*
 * Joins the filter's template id, its domain entry point and the association name with dots to
 * name the query that runs.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.filter.EntryFilterInterface;

/**
 * Names a query "templateId.domainEntryPoint.association", e.g.
 * "LabChemHemRead1.LabTestPromise.labTestPromises".
 */
public class DefaultQueryNameBuilder implements QueryNameBuilderInterface {

	@Override
	public String buildQueryName(EntryFilterInterface entryFilter, String queryAssociationName) {
		return String.format("%s.%s.%s", entryFilter.getTemplateId(), entryFilter.getDomainEntryPoint(),
				queryAssociationName);
	}
}

package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.filter.EntryFilterInterface;

/**
 * Builds the query name by using the template ID, domain entry point and query association name.
 * 
 */
public interface QueryNameBuilderInterface
{
	/**
	 * Constructs a query name using the data passed in the parameters.
	 * 
	 * @param entryFilter
	 *            The entry filter used in queries that contains the template ID and domain entry point.
	 * @param queryAssociationName
	 *            The name of the association between the domain entry point and
	 *            the table/view represented by the entity model class.
	 * @return The query name constructed using the template ID, domain entry point name and query association name.
	 */
	String buildQueryName(final EntryFilterInterface entryFilter, final String queryAssociationName);
}

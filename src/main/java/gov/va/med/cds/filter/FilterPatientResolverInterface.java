package gov.va.med.cds.filter;

import org.dom4j.Document;

/**
 * Turns the patients a filter names into the identifiers the data sources are read with.
 */
public interface FilterPatientResolverInterface {

	/**
	 * @param filterId the id of the filter
	 * @param filterRequestDocument the filter; its patients element gets the resolved identifiers
	 * @return the filter document with the resolved identifiers
	 */
	Document resolveIdentifiersInFilter(String filterId, Document filterRequestDocument);
}

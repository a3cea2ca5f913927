package gov.va.med.cds.clinicaldata;

import java.util.Date;
import java.util.Set;

/**
 * A filter as the filter service delivers it and the filter cache stores it: its id, status,
 * description, schema (XSD text), the VHIM versions it belongs to and its entry filters.
 */
public interface FilterMetaDataInterface {

	String getFilterId();

	void setFilterId(String filterId);

	void setStatus(String status);

	void setFilterDescription(String filterDescription);

	String getFilterSchema();

	void setFilterSchema(String filterSchema);

	void setDateUpdated(Date dateUpdated);

	/**
	 * Sets the VHIM versions by name; they become the version wrappers.
	 */
	void setVhimVersions(String[] vhimVersions);

	/**
	 * One wrapper per distinct version name, as the wrappers compare by name.
	 */
	Set<VhimVersionWrapper> getVhimVersionWrappers();

	/**
	 * The entry filters, each naming one domain entry point and an optional xpath.
	 */
	Set<EntryFilter> getEntryFilters();

	void setEntryFilters(Set<EntryFilter> entryFilters);
}

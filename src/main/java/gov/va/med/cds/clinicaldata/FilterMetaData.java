/*
 * Holds a stored filter as plain fields behind FilterMetaDataInterface. The VHIM versions are the
 * one place where a plain form is turned into the stored form: version names given to
 * setVhimVersions become wrappers in a set that lives as long as the object. The entry filters are
 * handed in and out as a whole set.
 */
package gov.va.med.cds.clinicaldata;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The stored form of a filter (mapped in hibernate/hdr/Filter.hbm.xml).
 */
public class FilterMetaData implements FilterMetaDataInterface {

	private Long id;

	private String filterId;

	private String status;

	private String filterDescription;

	private String filterSchema;

	private Date dateUpdated;

	/**
	 * This set object is never replaced; setVhimVersions empties and refills it in place, so a
	 * reference obtained from getVhimVersionWrappers keeps seeing later changes.
	 */
	private Set<VhimVersionWrapper> vhimVersionWrappers = new HashSet<VhimVersionWrapper>();

	/**
	 * Replaced as a whole by setEntryFilters. Its elements compare by xpath and entry point
	 * wrapper, so an entry filter that equals one already present is kept only once.
	 */
	private Set<EntryFilter> entryFilters = new HashSet<EntryFilter>();

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setFilterDescription(String filterDescription) {
		this.filterDescription = filterDescription;
	}

	public String getFilterSchema() {
		return filterSchema;
	}

	public void setFilterSchema(String filterSchema) {
		this.filterSchema = filterSchema;
	}

	public void setDateUpdated(Date dateUpdated) {
		this.dateUpdated = dateUpdated;
	}

	/**
	 * The old versions are cleared first, so afterwards the set holds exactly the given names,
	 * with duplicate names merged because wrappers compare by their version text.
	 */
	public void setVhimVersions(String[] vhimVersions) {
		vhimVersionWrappers.clear();
		for (String vhimVersion : vhimVersions) {
			vhimVersionWrappers.add(new VhimVersionWrapper(vhimVersion));
		}
	}

	public Set<VhimVersionWrapper> getVhimVersionWrappers() {
		return vhimVersionWrappers;
	}

	public Set<EntryFilter> getEntryFilters() {
		return entryFilters;
	}

	public void setEntryFilters(Set<EntryFilter> entryFilters) {
		this.entryFilters = entryFilters;
	}
}

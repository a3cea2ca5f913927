package gov.va.med.cds.clinicaldata;

import java.util.Objects;

/**
 * One entry point of a stored filter: the domain entry point and an optional xpath (mapped in
 * hibernate/hdr/Filter.hbm.xml). Filters that name the same entry point and xpath share one row,
 * so two are equal when both are equal.
 */
public class EntryFilter {

	private Long id;

	private String xpath;

	private DomainEntryPointWrapper domainEntryPointWrapper;

	public EntryFilter() {
	}

	public EntryFilter(DomainEntryPointWrapper domainEntryPointWrapper) {
		this.domainEntryPointWrapper = domainEntryPointWrapper;
	}

	public String getXpath() {
		return xpath;
	}

	public DomainEntryPointWrapper getDomainEntryPointWrapper() {
		return domainEntryPointWrapper;
	}

	public void setDomainEntryPointWrapper(DomainEntryPointWrapper domainEntryPointWrapper) {
		this.domainEntryPointWrapper = domainEntryPointWrapper;
	}

	/**
	 * The id is not compared; Objects.equals makes two null xpaths equal, so an entry filter
	 * without an xpath matches another for the same entry point.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof EntryFilter && Objects.equals(xpath, ((EntryFilter) other).xpath)
				&& Objects.equals(domainEntryPointWrapper, ((EntryFilter) other).domainEntryPointWrapper);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so the wrapper's hash must stay consistent
		// with the wrapper's equality.
		return Objects.hash(xpath, domainEntryPointWrapper);
	}
}

/*
 * Wraps one DomainEntryPoint constant together with a database id. Equality and hashing look only
 * at the wrapped constant, so a set of wrappers holds each entry point at most once, whatever ids
 * the wrappers carry.
 */
package gov.va.med.cds.clinicaldata;

/**
 * A stored domain entry point, shared by the template and filter metadata that name it.
 */
public class DomainEntryPointWrapper {

	private Long id;

	private DomainEntryPoint domainEntryPoint;

	public DomainEntryPointWrapper() {
	}

	public DomainEntryPointWrapper(DomainEntryPoint domainEntryPoint) {
		this.domainEntryPoint = domainEntryPoint;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public DomainEntryPoint getDomainEntryPoint() {
		return domainEntryPoint;
	}

	public void setDomainEntryPoint(DomainEntryPoint domainEntryPoint) {
		this.domainEntryPoint = domainEntryPoint;
	}

	/**
	 * The id plays no part, so a new wrapper built from a constant equals a stored wrapper of the
	 * same constant. Two wrappers that both hold null are also equal.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof DomainEntryPointWrapper
				&& domainEntryPoint == ((DomainEntryPointWrapper) other).domainEntryPoint;
	}

	/**
	 * Hashes the constant's name, or the text "null" when none is set. This agrees with equals,
	 * because equal wrappers always hold the same constant.
	 */
	@Override
	public int hashCode() {
		return String.valueOf(domainEntryPoint).hashCode();
	}
}

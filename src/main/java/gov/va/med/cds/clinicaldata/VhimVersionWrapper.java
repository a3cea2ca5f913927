/*
 * Pairs a VHIM version name with a database id. Equality and hashing depend only on the name's
 * text, so the id never affects how wrappers behave in a set.
 */
package gov.va.med.cds.clinicaldata;

/**
 * A stored VHIM version, shared by the template and filter metadata that name it.
 */
public class VhimVersionWrapper {

	private Long id;

	private String vhimVersion;

	public VhimVersionWrapper() {
	}

	public VhimVersionWrapper(String vhimVersion) {
		this.vhimVersion = vhimVersion;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getVhimVersion() {
		return vhimVersion;
	}

	public void setVhimVersion(String vhimVersion) {
		this.vhimVersion = vhimVersion;
	}

	@Override
	public boolean equals(Object other) {
		// Compares String.valueOf of both names. Two wrappers that both have no name are therefore
		// equal, and the id is ignored.
		return other instanceof VhimVersionWrapper
				&& String.valueOf(vhimVersion).equals(String.valueOf(((VhimVersionWrapper) other).vhimVersion));
	}

	@Override
	public int hashCode() {
		// Uses the same String.valueOf text as equals, so equal wrappers always have equal hashes.
		return String.valueOf(vhimVersion).hashCode();
	}
}

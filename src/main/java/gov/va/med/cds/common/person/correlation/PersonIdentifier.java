/*
 * A mutable person identifier made of three strings. Equality, hashing and the text form are all
 * built from these same three fields, and each of them tolerates nulls.
 */
package gov.va.med.cds.common.person.correlation;

import java.util.Objects;

/**
 * A person identifier. Two identifiers are equal when authority, facility and identity are, so a
 * collection of identifiers can remove the ones an exclusion names.
 */
public class PersonIdentifier implements PersonIdentifierInterface {

	private String assigningAuthority;

	private String assigningFacility;

	private String identity;

	public String getAssigningAuthority() {
		return assigningAuthority;
	}

	public void setAssigningAuthority(String assigningAuthority) {
		this.assigningAuthority = assigningAuthority;
	}

	public String getAssigningFacility() {
		return assigningFacility;
	}

	public void setAssigningFacility(String assigningFacility) {
		this.assigningFacility = assigningFacility;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	@Override
	public boolean equals(Object other) {
		// The other object must be a PersonIdentifier itself. Another implementation of
		// PersonIdentifierInterface with the same three values is not equal to this one.
		if (!(other instanceof PersonIdentifier)) {
			return false;
		}
		PersonIdentifier that = (PersonIdentifier) other;
		return Objects.equals(assigningAuthority, that.assigningAuthority)
				&& Objects.equals(assigningFacility, that.assigningFacility) && Objects.equals(identity, that.identity);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares. Changing a field after the identifier has
		// been put into a hash-based collection leaves it filed under its old hash.
		return Objects.hash(assigningAuthority, assigningFacility, identity);
	}

	@Override
	public String toString() {
		// Joins the fields with slashes and prints a null field as "null"; authority "A", facility
		// "F" and identity "7" give "A/F/7".
		return assigningAuthority + "/" + assigningFacility + "/" + identity;
	}
}

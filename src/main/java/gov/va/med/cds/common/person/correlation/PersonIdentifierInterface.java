package gov.va.med.cds.common.person.correlation;

/**
 * One identifier of a person: the identity that an assigning facility of an assigning authority
 * gave the person.
 */
public interface PersonIdentifierInterface {

	/**
	 * The interface defines no equality; PersonIdentifier compares all three values.
	 */
	public String getAssigningAuthority();

	public void setAssigningAuthority(String assigningAuthority);

	public String getAssigningFacility();

	public void setAssigningFacility(String assigningFacility);

	public String getIdentity();

	public void setIdentity(String identity);
}

package gov.va.med.cds.filter;

import gov.va.med.cds.common.person.correlation.PersonIdentifier;

/**
 * Creates PersonIdentifiers.
 * 
 */
public class PersonIdentifierBuilder
{
  /**
   * 
   * Build a PersonIdentifier using the parameters passed in.
   * 
   * @param aAssigningAuthority the assigning authority
   * @param aAssigningFacility the assigning facility
   * @param aIdentity the identity associated with the authority and facility
   * @return PersonIdentifier
   */
  public static PersonIdentifier build(String aAssigningAuthority,
                                       String aAssigningFacility,
                                       String aIdentity)
  {
    // Values are copied onto the identifier as given, with no checks, so null arguments leave the
    // matching fields null.
    PersonIdentifier personIdentifier = new PersonIdentifier();
    personIdentifier.setAssigningAuthority(aAssigningAuthority);
    personIdentifier.setAssigningFacility(aAssigningFacility);
    personIdentifier.setIdentity(aIdentity);
    
    return personIdentifier;
  }
}

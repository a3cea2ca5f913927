package gov.va.med.cds.common.person.correlation;

import java.util.Collection;

/**
 * The person identity correlation service: finds every identifier that belongs to the same person
 * as the one given, such as a national id.
 */
public interface PersonIdentifierCorrelationServiceInterface {

	/**
	 * @param personIdentifier the identifier to correlate
	 * @return a modifiable collection of the correlated identifiers
	 */
	public Collection<PersonIdentifierInterface> obtainPersonIdentifiers(PersonIdentifierInterface personIdentifier);
}

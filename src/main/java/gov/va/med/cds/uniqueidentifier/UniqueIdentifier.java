package gov.va.med.cds.uniqueidentifier;

import java.util.UUID;

/**
 * An identifier unique to the instance that made it.
 */
public class UniqueIdentifier {

	/**
	 * A random UUID fixed at construction, so getValue always returns the same text.
	 */
	private final String value = UUID.randomUUID().toString();

	public String getValue() {
		return value;
	}
}

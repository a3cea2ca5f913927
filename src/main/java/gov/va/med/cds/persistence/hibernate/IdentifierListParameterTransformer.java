package gov.va.med.cds.persistence.hibernate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Turns identifiers (patient or record identifiers) into the list bound to a query: trimmed, in
 * their first order, each once. A single identifier is trimmed.
 */
public class IdentifierListParameterTransformer extends AbstractQueryParameterTransformer {

	@Override
	public Object transform(Object value) {
		if (!(value instanceof Collection)) {
			return value == null ? null : value.toString().trim();
		}
		// Duplicates are dropped after trimming, keeping first positions: [" 12", "12 ", "7"]
		// gives ["12", "7"]. A null element throws.
		Set<String> identifiers = new LinkedHashSet<String>();
		for (Object identifier : (Collection<?>) value) {
			identifiers.add(identifier.toString().trim());
		}
		return new ArrayList<String>(identifiers);
	}
}

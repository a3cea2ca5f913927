package gov.va.med.cds.persistence.hibernate;

import java.util.Map;

/**
 * Puts the transformed value into the parameter map under the parameter's name; a String goes
 * through the same transformation as any other value.
 */
public abstract class AbstractQueryParameterTransformer implements QueryParameterTransformerInterface {

	@Override
	public Object transform(String value) {
		// The cast selects transform(Object); without it, this call would resolve to itself and
		// recurse endlessly.
		return transform((Object) value);
	}

	@Override
	public void transformAndSetParameter(String parameterName, Object value, Map<String, Object> parameterMap) {
		parameterMap.put(parameterName, transform(value));
	}
}

package gov.va.med.cds.filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The additional parameters of an entry point filter, in the order the filter declares them, each
 * with the value it was given and the default it declares.
 */
public class ParameterMap implements ParameterMapInterface {

	/**
	 * Keeps declaration order, and keeps a repeated name in its first place.
	 */
	private final Set<String> parameterNames = new LinkedHashSet<String>();

	private final Map<String, QueryParameter<?>> values = new HashMap<String, QueryParameter<?>>();

	private final Map<String, QueryParameter<?>> defaultValues = new HashMap<String, QueryParameter<?>>();

	/**
	 * Declares a parameter.
	 * 
	 * @param name the parameter name
	 * @param value the value given, or null
	 * @param defaultValue the default declared, or null
	 */
	public void addParameter(String name, QueryParameter<?> value, QueryParameter<?> defaultValue) {
		// A name added again keeps its place in the order, but its value and default are replaced,
		// even by null.
		parameterNames.add(name);
		values.put(name, value);
		defaultValues.put(name, defaultValue);
	}

	@Override
	public Set<String> getFilterParameterNames() {
		// A read-only view, so later additions show through it.
		return Collections.unmodifiableSet(parameterNames);
	}

	@Override
	public QueryParameter<?> getParameterValue(String aParameterName) {
		QueryParameter<?> value = values.get(aParameterName);
		// A given value wins over the default. A name never added gives null.
		return value != null ? value : defaultValues.get(aParameterName);
	}
}

package gov.va.med.cds.filter;

/**
 * One named parameter of an entry point filter. The type tells how the value was read: a
 * "dateRange" value is a map of "begin" and "end" calendars, a "list" value a list of strings,
 * anything else a string.
 */
public class QueryParameter<T> {

	private String name;

	private String type;

	/**
	 * Nothing ties T to the type string. EntryPointFilter sets both together from the same
	 * parameter element.
	 */
	private T value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}

package gov.va.med.cds.util;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * The key of a cached query result: the query identifier and its parameter values. Keys are equal
 * when both are, so a key made from one name and value equals the key made from a map holding just
 * that pair.
 */
public class QueryCacheKey {

	private final String queryIdentifier;

	private final HashMap<String, Object> queryParams;

	public QueryCacheKey(String queryIdentifier, HashMap<String, Object> queryParams) {
		this.queryIdentifier = queryIdentifier;
		// Copied so later changes to the caller's map cannot change the hash of a key in the
		// cache.
		this.queryParams = new HashMap<String, Object>(queryParams);
	}

	public QueryCacheKey(String queryIdentifier, String paramName, Object paramValue) {
		this.queryIdentifier = queryIdentifier;
		this.queryParams = new HashMap<String, Object>();
		this.queryParams.put(paramName, paramValue);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof QueryCacheKey)) {
			return false;
		}
		QueryCacheKey that = (QueryCacheKey) other;
		// Parameter values compare with their own equals, so values need consistent equals and
		// hashCode.
		return queryIdentifier.equals(that.queryIdentifier) && queryParams.equals(that.queryParams);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal identifiers and equal maps give equal hashes.
		return queryIdentifier.hashCode() * 31 + queryParams.hashCode();
	}

	/**
	 * Builds the XML anew on every call.
	 */
	public String toString() {
		return toElement().asXML();
	}

	public Element toElement() {
		DocumentFactory df = new DocumentFactory();
		// The element is named after the runtime class, so a subclass gets its own name.
		Element e = df.createElement(this.getClass().getSimpleName());
		e.add(df.createAttribute(e, "queryIdentifier", queryIdentifier));
		// Parameters appear in HashMap order, not in the order they were given.
		for (Map.Entry<String, Object> param : queryParams.entrySet()) {
			Element p = df.createElement("param");
			p.add(df.createAttribute(p, "name", param.getKey()));
			// Null prints as "null", so a null value and the string "null" look alike here but
			// still give unequal keys.
			p.setText(String.valueOf(param.getValue()));
			e.add(p);
		}
		return e;
	}
}

package gov.va.med.cds.saml;

/**
 * Holds the SAML assertion of the request that the current thread serves, as text. It is null
 * until set on that thread.
 */
public class SamlAssertionThreadLocal {

	/**
	 * A pooled thread keeps its value until it is set again.
	 */
	private static final ThreadLocal<String> SAML_ASSERTION = new ThreadLocal<String>();

	public static String get() {
		return SAML_ASSERTION.get();
	}

	public static void set(String samlAssertion) {
		SAML_ASSERTION.set(samlAssertion);
	}
}

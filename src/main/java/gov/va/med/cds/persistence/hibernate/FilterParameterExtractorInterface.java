package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.filter.EntryFilterInterface;

import java.util.Map;

/**
 * These constants are the parameter names that named queries must declare. DefaultQueryWork puts
 * patient identifiers under the literal "pids", so changing PN_PERSON_IDENTIFIERS alone would
 * separate the two. Extracted maps go on to the query parameter binder, so every key must match a
 * parameter the chosen query can accept.
 */
public interface FilterParameterExtractorInterface {

  /**
   * Named parameter which will contain all patient identifiers for the query.
   */
  static final String PN_PERSON_IDENTIFIERS = "pids";

  /**
   * Named parameter which will contain all record identifiers for the query.
   */

  static final String PN_RECORD_IDENTIFIERS = "recordIdentifiers";

  /**
   * Parameter which contains filter start date.
   */
  static final String PN_START_DATE = "startDate";

  /**
   * Parameter which contains filter end date.
   */
  static final String PN_END_DATE = "endDate";

  /**
   * Parameter which contains datetime to test if start and end are within a
   * range (being specified).
   */
  static final String PN_DATE = "anyDate";

  /**
   * Holds the XPath expression filter, if any
   */
  static final String PN_XPATH_FILTER_EXPRESSION = "xpathFilterExpression";

  /**
   * Holds the XML namespace to apply to the filter expression.
   */
  static final String PN_XPATH_FILTER_EXPRESSION_NAMESPACE = "xpathFilterExpressionNamespace";

  /**
   * Generates a Map of named parameters (for use in a HQL query being bound to
   * a Hibernate Session) from the specified {@link EntryFilterInterface}.
   * <p>
   * Implementations should include the following parameters when applicable:
   * <ul>
   * <li><code>PN_START_DATE</code> - when range-filter is supplied</li>
   * <li><code>PN_END_DATE</code> - when range-filter is supplied</li>
   * <li><code>PN_DATE</code> - when range-filter is supplied</li>
   * <li><code>PN_PERSON_IDENTIFIERS</code> - when patient identifier values are in a filter</li>
   * <li><code>PN_XPATH_FILTER_EXPRESSION</code> - when an XPath-filter is supplied</li>
   * <li><code>PN_XPATH_FILTER_EXPRESSION_NAMESPACE</code> - when an XPath-filter is supplied</li>
   * </ul>
   * @param parameterTransformerMap if filter contains items having
   *          valueTransformer attributes, this map, containing
   *          Transformer implementations for the item values must be
   *          supplied.
   * @param entryFilter the filter from which the named parameters should be
   *          extracted (from the values contained in the filter items)
   * @return a Map containing HQL query parameter name - value pairs
   *          (<parameterName, value>).
   */
  Map<String, Object> extractNamedParameters(
      Map<String, QueryParameterTransformerInterface> parameterTransformerMap,
      EntryFilterInterface entryFilter);
}

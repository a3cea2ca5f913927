/*
 * Turns one entryPointFilter element into what EntryFilterInterface asks of a read. The
 * constructor copies the entry point, query name, patient flag, dates, record identifiers,
 * additional parameters and the enclosing filter's patients into fields. The other getters read
 * their child element's trimmed text from the kept element on every call. A date toCalendar cannot
 * parse makes construction throw ValidationException.
 */
package gov.va.med.cds.filter;

import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.request.ValidationException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * The read side of one entryPointFilter element of a filter (see filters/*.xsd):
 * 
 * <pre>
 * &lt;entryPointFilter queryName="q" isPatientCentric="true"&gt;
 *   &lt;domainEntryPoint/&gt; &lt;startDate/&gt; &lt;endDate/&gt; (yyyy-MM-dd)
 *   &lt;recordIdentifiers&gt;&lt;recordIdentifier/&gt;...&lt;/recordIdentifiers&gt;
 *   &lt;xpathQuery/&gt; &lt;jsonPathQuery/&gt;
 *   &lt;xpathFilterExpression namespace=""/&gt; &lt;xpathExtractExpression namespace=""/&gt;
 *   &lt;pageNumber/&gt; &lt;pageSize/&gt; &lt;countOnly/&gt; &lt;timeout/&gt; &lt;facilityId/&gt;
 *   &lt;additionalParameters&gt;
 *     &lt;parameter name="a" default="d"&gt;text&lt;/parameter&gt;
 *     &lt;parameter name="b" type="list"&gt;&lt;value/&gt;...&lt;/parameter&gt;
 *     &lt;parameter name="c" type="dateRange"&gt;&lt;begin/&gt;&lt;end/&gt;&lt;/parameter&gt;
 *   &lt;/additionalParameters&gt;
 * &lt;/entryPointFilter&gt;
 * </pre>
 * 
 * The query name defaults to the domain entry point. A date range given on one side only is open on
 * the other; the end date covers its whole day. A dateRange parameter holds the day before begin and
 * the day after end, at midnight.
 */
public class EntryPointFilter implements EntryFilterInterface {

	private static final String DATE_PATTERN = "yyyy-MM-dd";

	private static final String OPEN_START_DATE = "1841-01-01";

	private static final String OPEN_END_DATE = "3000-12-31";

	private final String templateId;

	private final String requestId;

	private final String domainEntryPoint;

	private final String queryName;

	private final boolean patientCentric;

	/**
	 * Stays null, like endDate, when the element has neither startDate nor endDate; useDates
	 * reports exactly that.
	 */
	private Calendar startDate;

	private Calendar endDate;

	private final List<String> recordIdentifiers = new ArrayList<String>();

	private final ParameterMap additionalParameters = new ParameterMap();

	private final List<PersonIdentifierInterface> personIdentifiers = new ArrayList<PersonIdentifierInterface>();

	/**
	 * Kept because most getters read its children on each call and the constructor reaches its
	 * parent filter for the patients.
	 */
	private final Element entryPointFilter;

	public EntryPointFilter(String templateId, String requestId, Element entryPointFilter) {
		this.templateId = templateId;
		this.requestId = requestId;
		this.entryPointFilter = entryPointFilter;
		// dom4j gives null for a missing child, so a filter without domainEntryPoint has a null
		// entry point and, without queryName, a null query name.
		this.domainEntryPoint = entryPointFilter.elementTextTrim("domainEntryPoint");
		String name = entryPointFilter.attributeValue("queryName");
		this.queryName = name != null ? name : domainEntryPoint;
		String isPatientCentric = entryPointFilter.attributeValue("isPatientCentric");
		// A missing attribute counts as patient centric; any value other than "true" in any letter
		// case, such as "yes", counts as not.
		this.patientCentric = isPatientCentric == null || Boolean.parseBoolean(isPatientCentric);

		String start = entryPointFilter.elementTextTrim("startDate");
		String end = entryPointFilter.elementTextTrim("endDate");
		// Example: only endDate 2010-05-31 gives a start of 1841-01-01 00:00:00 and an end of
		// 2010-05-31 23:59:59.
		if (start != null || end != null) {
			startDate = toCalendar(start != null ? start : OPEN_START_DATE, 0, 0, 0, 0);
			endDate = toCalendar(end != null ? end : OPEN_END_DATE, 0, 23, 59, 59);
		}

		Element recordIdentifiersElement = entryPointFilter.element("recordIdentifiers");
		if (recordIdentifiersElement != null) {
			// Texts are trimmed and kept in document order, empty ones included; an empty
			// recordIdentifiers element leaves the list empty.
			recordIdentifiers.addAll(texts(recordIdentifiersElement, "recordIdentifier"));
		}
		extractAdditionalParameters(entryPointFilter.element("additionalParameters"));
		// The parent is the filter element whose patients element holds the identifiers; a
		// detached element has no parent and yields none.
		extractPersonIdentifiers(entryPointFilter.getParent());
	}

	@SuppressWarnings("unchecked")
	private void extractAdditionalParameters(Element additionalParametersElement) {
		if (additionalParametersElement == null) {
			return;
		}
		for (Element parameter : (List<Element>) additionalParametersElement.elements("parameter")) {
			String name = parameter.attributeValue("name");
			// A parameter without a type attribute is read as "string", which takes the plain text
			// branch below.
			String type = parameter.attributeValue("type", "string");
			QueryParameter<?> value = null;
			QueryParameter<?> defaultValue = null;
			if ("dateRange".equals(type)) {
				Map<String, Calendar> range = new HashMap<String, Calendar>();
				// Example: begin 2010-01-10 and end 2010-01-20 are held as 2010-01-09 and
				// 2010-01-21, both at midnight; a missing begin or end is held as null.
				range.put("begin", toCalendar(parameter.elementTextTrim("begin"), -1, 0, 0, 0));
				range.put("end", toCalendar(parameter.elementTextTrim("end"), 1, 0, 0, 0));
				value = queryParameter(name, type, range);
			} else if ("list".equals(type)) {
				value = queryParameter(name, type, new ArrayList<String>(texts(parameter, "value")));
			} else {
				// Only this branch reads a default; an empty text leaves the value null so
				// ParameterMap answers the default, and with neither the parameter is still
				// declared, with no value.
				if (parameter.getTextTrim().length() > 0) {
					value = queryParameter(name, type, parameter.getTextTrim());
				}
				if (parameter.attributeValue("default") != null) {
					defaultValue = queryParameter(name, type, parameter.attributeValue("default"));
				}
			}
			// A repeated name overwrites the earlier value and default but keeps the first
			// occurrence's place in the order.
			additionalParameters.addParameter(name, value, defaultValue);
		}
	}

	/**
	 * The patients of the enclosing filter: its EDIPI when that has child elements, otherwise its
	 * resolved identifiers.
	 */
	@SuppressWarnings("unchecked")
	private void extractPersonIdentifiers(Element filter) {
		Element patients = filter == null ? null : filter.element("patients");
		if (patients == null) {
			return;
		}
		// Taken first as the fallback; the EDIPI replaces it only when it has child elements, so
		// an empty EDIPI element is ignored.
		List<Element> identifiers = patients.elements("resolvedIdentifiers");
		Element edipi = patients.element(CdsFilter.EDIPI_ID_TAG);
		if (edipi != null && edipi.elements().size() > 0) {
			identifiers = Collections.singletonList(edipi);
		}
		for (Element identifier : identifiers) {
			personIdentifiers.add(PersonIdentifierBuilder.build(identifier.elementTextTrim("assigningAuthority"),
					identifier.elementTextTrim("assigningFacility"), identifier.elementTextTrim("identity")));
		}
	}

	private static <T> QueryParameter<T> queryParameter(String name, String type, T value) {
		QueryParameter<T> queryParameter = new QueryParameter<T>();
		queryParameter.setName(name);
		queryParameter.setType(type);
		queryParameter.setValue(value);
		return queryParameter;
	}

	@SuppressWarnings("unchecked")
	private static List<String> texts(Element parent, String childName) {
		List<String> texts = new ArrayList<String>();
		for (Element child : (List<Element>) parent.elements(childName)) {
			texts.add(child.getTextTrim());
		}
		return texts;
	}

	/**
	 * @return the date (yyyy-MM-dd) moved by the days, at the time given; null for null
	 */
	private static Calendar toCalendar(String date, int dayOffset, int hour, int minute, int second) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		try {
			// SimpleDateFormat is lenient by default, so an out-of-range day such as 2010-02-30
			// rolls over to 2010-03-02; only text that does not begin with a parsable date reaches
			// the catch.
			calendar.setTime(new SimpleDateFormat(DATE_PATTERN).parse(date));
		} catch (ParseException e) {
			throw new ValidationException(ErrorCodeEnum.CANNOT_PARSE_DATE, date);
		}
		// The day is moved before the time is set, and add carries across months and years: begin
		// 2010-03-01 with -1 becomes 2010-02-28.
		calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		return calendar;
	}

	private String text(String childName) {
		return entryPointFilter.elementTextTrim(childName);
	}

	private int number(String childName) {
		// A missing element gives 0; text that is not an integer, an empty element included,
		// throws NumberFormatException.
		return text(childName) == null ? 0 : Integer.parseInt(text(childName));
	}

	public String getDomainEntryPoint() {
		return domainEntryPoint;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getTemplateId() {
		return templateId;
	}

	public Calendar getStartDate() {
		return startDate;
	}

	public Calendar getEndDate() {
		return endDate;
	}

	public List<String> getRecordIdentifiers() {
		return recordIdentifiers;
	}

	public String getXpathQuery() {
		return text("xpathQuery");
	}

	public String getJsonPathQuery() {
		return text("jsonPathQuery");
	}

	public String getQueryName() {
		return queryName;
	}

	public ParameterMapInterface getAdditionalParametersMap() {
		return additionalParameters;
	}

	/**
	 * A read filter has no parameters outside its queries.
	 */
	public Map<String, String> getNonQueryParametersMap() {
		return Collections.emptyMap();
	}

	/**
	 * A read filter carries no record data.
	 */
	public Map<String, Object> getDataMap() {
		return Collections.emptyMap();
	}

	public boolean useDates() {
		return startDate != null;
	}

	public Long getTimeout() {
		// Null when the element is missing; non-numeric text throws NumberFormatException.
		return text("timeout") == null ? null : Long.valueOf(text("timeout"));
	}

	public boolean isPatientCentricFilter() {
		return patientCentric;
	}

	public boolean isSiteCentricFilter() {
		// Needs isPatientCentric set to something other than true and a facilityId element, so a
		// filter can be neither patient nor site centric.
		return !patientCentric && getFacilityId() != null;
	}

	public String getFacilityId() {
		return text("facilityId");
	}

	public String getXpathFilterExpression() {
		return text("xpathFilterExpression");
	}

	public String getXpathExtractExpression() {
		return text("xpathExtractExpression");
	}

	public boolean isCountOnly() {
		return Boolean.parseBoolean(text("countOnly"));
	}

	public int getPageNumber() {
		return number("pageNumber");
	}

	public int getPageSize() {
		return number("pageSize");
	}

	public boolean isPagingFilter() {
		// Example: pageNumber 2 and pageSize 50 page the read; a missing or zero value for either
		// does not.
		return getPageNumber() > 0 && getPageSize() > 0;
	}

	public boolean hasRecordIdentifiers() {
		return !recordIdentifiers.isEmpty();
	}

	public boolean containsXpathFilterExpression() {
		String expression = getXpathFilterExpression();
		// An empty element gives an empty text, so it counts as having no expression.
		return expression != null && expression.length() > 0;
	}

	public String getXpathExtractExpressionNamespace() {
		return namespace("xpathExtractExpression");
	}

	public String getXpathFilterExpressionNamespace() {
		return namespace("xpathFilterExpression");
	}

	private String namespace(String childName) {
		Element expression = entryPointFilter.element(childName);
		// Null when the expression element or its namespace attribute is missing.
		return expression == null ? null : expression.attributeValue("namespace");
	}

	public List<PersonIdentifierInterface> getPersonIdentifiers() {
		return personIdentifiers;
	}

	/**
	 * A read filter carries no SAML token; the empty text means none.
	 */
	public String getSamlTokenAsString() {
		return "";
	}
}

/*
 * Represents one write record as an entry filter. The constructor copies the record's child
 * elements into a name-to-value map, turns the patient child into a validated person identifier
 * stored under "pidInfo", and captures the current thread's SAML token. The query-oriented parts
 * of EntryFilterInterface return null, false or zero, so callers read the record through
 * getFilterParameterNames and getParameterValue. The filter is always patient-centric and its
 * timeout value is fixed at 600.
 */
package gov.va.med.cds.request.vista.write;

import gov.va.med.cds.common.person.correlation.PersonIdentifier;
import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.filter.ParameterMapInterface;
import gov.va.med.cds.filter.QueryParameter;
import gov.va.med.cds.request.ValidationException;
import gov.va.med.cds.saml.SamlAssertionThreadLocal;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class CdsWriteData implements EntryFilterInterface {
	/**
	 * Returned by getTimeout; no code in this class changes it.
	 */
	private Long timeout = new Long(600);
	/**
	 * Never changed, so isSiteCentricFilter always returns false for this class.
	 */
	private boolean isPatientCentricFilter= true;
	private String facilityId = null;
	private String templateId = null;
	private String requestId = null;
	private String domainEntryPoint = null;
	private Element domainEntryPointElement = null;
	/**
	 * The identifiers of every record in the request, as passed in by the caller.
	 * getPersonIdentifiers does not read this list; it returns pidInfo instead.
	 */
	List<PersonIdentifierInterface> personIdentifiers  = null;
	private static final String XS_DATE_FORMAT_PATTERN = "yyyy-MM-dd";
	/**
	 * Keys are the record's child element names and values are their trimmed text, except
	 * "pidInfo", which holds a PersonIdentifierInterface.
	 */
	private Map< String,Object> dataMap;
	private String samlTokenAsString = null;
	
	
	/**
	 * Reads the value held by the thread that constructs this object, so an object built on
	 * another thread gets that thread's value.
	 */
	private void extractSamlToken() {
		this.samlTokenAsString = SamlAssertionThreadLocal.get();			
	}


	/**
	 * The fields are assigned before extractAdditionalParameters runs because that method reads
	 * domainEntryPointElement. A ValidationException thrown while parsing escapes from the
	 * constructor.
	 */
	public CdsWriteData(Element domainEntryPointElement, String templateId, String requestId, String domainEntryPoint, List<PersonIdentifierInterface> personIdentifiers) {
		this.templateId = templateId;	
		this.domainEntryPoint = domainEntryPoint;
		this.requestId = requestId;
		this.domainEntryPointElement = domainEntryPointElement;
		this.personIdentifiers = personIdentifiers;
		extractAdditionalParameters();
		extractSamlToken();
	}

	public Map< String,Object> getDataMap() {
		return this.dataMap;
	}
	@SuppressWarnings("unchecked")
	protected   void  extractAdditionalParameters() {
		List <Element> dataList = this.domainEntryPointElement.elements();
		String name = null;
		String value = null;
		this.dataMap = new HashMap< String,Object>();
		for (Element data : dataList) {
			if(data.getName().equals("patient")) {
				PersonIdentifierInterface patientIdentifier = new PersonIdentifier();
				Element identifier = data.element("identifier");
				// Applies the same non-blank checks as CdsWrite and throws the same error codes.
				if(identifier == null) {
					throw new ValidationException(ErrorCodeEnum.NO_PATIENT_IDS_REQUESTED);
				}
				patientIdentifier.setAssigningAuthority(identifier.elementTextTrim("assigningAuthority"));
				if(patientIdentifier.getAssigningAuthority() == null || patientIdentifier.getAssigningAuthority().isEmpty()) {
					throw new ValidationException(ErrorCodeEnum.PATIENT_ID_MISSING_ASSIGNING_AUTHORITY);
				}
				patientIdentifier.setAssigningFacility(
						identifier.elementTextTrim("assigningFacility"));
				if(patientIdentifier.getAssigningFacility() == null || patientIdentifier.getAssigningFacility().isEmpty()) {
					throw new ValidationException(ErrorCodeEnum.PATIENT_ID_MISSING_ASSIGNING_FACILITY);
				}
				patientIdentifier.setIdentity(identifier.elementTextTrim("identity"));			
				if(patientIdentifier.getIdentity() == null || patientIdentifier.getIdentity().isEmpty()) {
					throw new ValidationException(ErrorCodeEnum.PATIENT_ID_MISSING_IDENTITY);
				}
				this.dataMap.put("pidInfo", patientIdentifier);
			}
			else {
				name = data.getName();
				value = data.getTextTrim();
				this.dataMap.put(name, value);
			}
		}
	}

	@Override
	public boolean isPatientCentricFilter() {
		return this.isPatientCentricFilter;
	}

	public EntryFilterInterface getEntryFilter(String queryName) {
		return null;
	}

	@Override
	public boolean isSiteCentricFilter() {
		//should never return true for create filter
		boolean siteCentric = false;
		// The flag is always true, so this branch never runs and the result stays false.
		if(this.isPatientCentricFilter() == false) {
			siteCentric   = this.facilityId != null;
		}		
		return siteCentric;
	}

	@Override
	public Calendar getStartDate() {
		return null;
	}

	@Override
	public Calendar getEndDate() {
		return null;
	}

	@Override
	public List <String>  getRecordIdentifiers() {
		return null; 
	}
	@Override
	public String getXpathQuery() {
		return null;
	}

	@Override
	public String getJsonPathQuery() {
		return null;
	}

	@Override
	public String getQueryName() {
		return null;
	}

	@Override
	public boolean useDates() {
		//a create operation never uses dates
		return false;
	}

	@Override
	public Long  getTimeout() {
		return this.timeout;
	}

	@Override
	public String getFacilityId() {
		return null;
	}

	@Override
	public String getXpathFilterExpression() {
		return null;
	}

	@Override
	public String getXpathExtractExpression() {
		//bypass implementation of this API call for Create
		return null;
	}

	@Override
	public boolean isCountOnly() {
		//there is no count only for restful create from the web
		return false;
	}

	@Override
	public int getPageNumber() {
		// paging is not used in the RESTful Create request from the web
		return 0;
	}


	@Override
	public int getPageSize() {
		// paging is not used in the RESTful Create request from the web
		return 0;
	}

	@Override
	public boolean isPagingFilter() {
		//paging is not used in the RESTful Create request from the web
		return false;
	}

	@Override
	public boolean hasRecordIdentifiers() {
		//record identifiers are not used in the RESTful Create request from the web
		return false;
	}

	@Override
	public boolean containsXpathFilterExpression() {
		return false;
	}
	@Override
	public String getXpathExtractExpressionNamespace() {
		// not used in the RESTful Create request from the web
		return null;
	}

	@Override
	public String getXpathFilterExpressionNamespace() {
		// not used in the RESTful Create request from the web
		return null;
	}

	/**
	 * The first two children are read as the begin and end dates. The begin date is moved one day
	 * earlier and the end date one day later, both at midnight, so both boundary days fall inside
	 * the range. Returns null when there are no children or more than two.
	 */
	private QueryParameter<Map<String,Calendar>> extractDateRangeParameter(Element additionalParameter){
		QueryParameter<Map<String, Calendar>>  queryParameter = null;
		@SuppressWarnings("unchecked")
		List <Element> elements = additionalParameter.elements();
		if(elements != null && elements.size() > 0  && elements.size() < 3) {
			Element beginDateElement = elements.get(0);
			Element endDateElement  = elements.get(1);
			//Assign the values for the dateRange filter parameter
			Map<String, Calendar>   valueMap = new HashMap<String, Calendar>();
			//Set the parameter for the dateRange filter parameter
			queryParameter = new QueryParameter<Map<String, Calendar>> ();
			queryParameter.setName(additionalParameter.attributeValue("name"));
			queryParameter.setValue(valueMap);
			//Extract the begin date Calendar
			Calendar c = null;
			if(beginDateElement != null) {
				c = extractCalendar(beginDateElement,-1);
				valueMap.put("begin", c);
			}				
			//Extract the end date Calendar
			if(endDateElement != null) {
				c = extractCalendar(endDateElement,1);
				valueMap.put("end", c);			
			}	
		}		
		return queryParameter;
	}
	/**
	 * The date is parsed as yyyy-MM-dd, the hour, minute and second are set to zero, and dayOffset
	 * days are added. The addition rolls over month ends, so day 31 plus one becomes day 1 of the
	 * next month.
	 */
	private Calendar extractCalendar(Element dateElement, int dayOffset) {
		DateFormat xmlDateFormat = new SimpleDateFormat(XS_DATE_FORMAT_PATTERN);
		Calendar c = null;
		if(dateElement != null) {
			String dateString = dateElement.getTextTrim();
			 c =  extractDate(dateString, xmlDateFormat); 
			 c.set(Calendar.HOUR_OF_DAY, 0);
			 c.set(Calendar.MINUTE, 0);
			 c.set(Calendar.SECOND, 0);
			 c.add(Calendar.DAY_OF_MONTH, dayOffset);			 
		}
		return c;
	}

	/**
	 * A ParseException becomes a CANNOT_PARSE_DATE ValidationException that carries the raw
	 * string. DateFormat.parse reads from the start of the string and may leave trailing text
	 * unread.
	 */
	private Calendar extractDate(String dateString, DateFormat dateFormatter ){
		Date dateFromString;
		try {
			dateFromString = dateFormatter.parse(dateString);
			Calendar cal = new GregorianCalendar();
			cal.setTime(dateFromString);
			return cal;
		} catch (ParseException e) {
			throw new ValidationException(ErrorCodeEnum.CANNOT_PARSE_DATE, dateString);
		}  
	}
	/**
	 * Collects the trimmed text of each element in order and does not set a name. An empty input
	 * gives a parameter holding an empty list.
	 */
	private  QueryParameter<List<String>> extractListTypeParameter(List<Element> valueElements ){
		List<String> values = new ArrayList<String>();
		QueryParameter<List<String>> queryParameter = new QueryParameter<List<String>> ();
		queryParameter.setValue(values);
		for(Element valueElement : valueElements) {
			values.add(valueElement.getTextTrim());
		}
		return queryParameter;
	}


	/**
	 * Returns a new set of the map keys, so changing the result does not affect dataMap. The set
	 * is empty when the map is empty.
	 */
	public Set<String> getFilterParameterNames() {
		Set<String> parameterNames = new HashSet<String>();
			if (dataMap != null && dataMap.size() > 0) {
				parameterNames.addAll(this.dataMap.keySet());
			}
		return parameterNames;
	}


	/**
	 * Returns null for a name that is not in the map.
	 */
	public Object getParameterValue(String parameterName) {
		return this.dataMap.get(parameterName);
	}


	@Override
	public ParameterMapInterface getAdditionalParametersMap() {
		//Create does not contain additional parameters
		return null;
	}


	@Override
	public Map<String, String> getNonQueryParametersMap() {
		// Create does not contain nonQueryParameters
		return null;
	}


	/**
	 * Always returns a list with exactly one element. If the record had no patient child, that
	 * element is null.
	 */
	@Override
	public List<PersonIdentifierInterface> getPersonIdentifiers() {
			List<PersonIdentifierInterface> pidsList = new ArrayList<PersonIdentifierInterface>();
			pidsList.add((PersonIdentifierInterface)this.dataMap.get("pidInfo"));
		return pidsList;
	}


	@Override
	public String getDomainEntryPoint() {
		return this.domainEntryPoint;
	}


	@Override
	public String getRequestId() {
		return this.requestId;
	}


	@Override
	public String getTemplateId() {
		return this.templateId;
	}


	@Override
	public String getSamlTokenAsString() {
		return this.samlTokenAsString;
	}

}

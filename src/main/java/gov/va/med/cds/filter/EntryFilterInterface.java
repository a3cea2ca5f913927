package gov.va.med.cds.filter;

import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * One entry point within a filter: query, dates, paging, identifiers and parameters for a single
 * query name.
 */
public interface EntryFilterInterface
{

	/**
	 * @return the domainEntryPoint
	 */
	String getDomainEntryPoint();

	/**
	 * @return the requestId
	 */
	String getRequestId();

	/**
	 * @return the templateId
	 */
	String getTemplateId();

	/**
	 * @return the startDate
	 */
	Calendar getStartDate();

	/**
	 * @return the endDate
	 */
	Calendar getEndDate();

	/**
	 * @return the recordIdentifiers
	 */
	List<String> getRecordIdentifiers();

	/**
	 * @return the xpathQuery
	 */
	String getXpathQuery();
	
	String getJsonPathQuery();

	/**
	 * Unique within a CdsFilter; it keys the entry point map.
	 */
	String getQueryName();

	ParameterMapInterface getAdditionalParametersMap();

	Map<String, String> getNonQueryParametersMap();
	
	Map<String, Object> getDataMap();
	
	/**
	 * @return the useDates
	 */
	boolean useDates();

	Long getTimeout();
	
	boolean isPatientCentricFilter();

	boolean isSiteCentricFilter();

	String getFacilityId();

	/**
	 * @return the xpathFilterExpression
	 */
	String getXpathFilterExpression();

	/**
	 * @return the xpathExtractExpression
	 */
	String getXpathExtractExpression();

	/**
	 * @return the countOnly
	 */
	boolean isCountOnly();

	/**
	 * @return the pageNumber
	 */
	int getPageNumber();

	/**
	 * @return the pageSize
	 */
	int getPageSize();

	/**
	 * @return the pagingFilter
	 */
	boolean isPagingFilter();

	/**
	 * Whether record identifiers are present.
	 */
	boolean hasRecordIdentifiers();

	boolean containsXpathFilterExpression();

	String getXpathExtractExpressionNamespace();

	String getXpathFilterExpressionNamespace();

	/**
	 * @return the personIdentifiers
	 */
	List<PersonIdentifierInterface> getPersonIdentifiers();
	
	String getSamlTokenAsString();
	

}

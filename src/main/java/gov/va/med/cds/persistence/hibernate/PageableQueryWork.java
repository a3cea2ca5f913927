package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;

import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * Class that wraps a hibernate Query to implement QueryWorkInterface.
 * 
 */
public class PageableQueryWork extends DefaultQueryWork
{
	// constants
	private static final int INDEX_OFFSET_BY_1 = 1;
	
	/**
	 * Constructor.
	 * 
	 * @param session
	 *            Hibernate Session used to run the query.
	 * @param entryFilter
	 *            Object representing the entry filter query parameters.
	 * @param queryAssociation
	 * 			  Object containing information about the domain entry point and
	 * 			  its association with the DB entity names.
	 * @param queryNameBuilder
	 *            The query name builder capable of using the template ID, domain
	 *            entry point and query association name to build query names.
	 * @param filterParameterExtractor
	 *            Extractor of the entry filter to name value pairs
	 * @param parameterTransformerMap
	 *            Map of query parameter transformers
	 * @param queryParameterBinder
	 *            QueryParameterBinderInterface object used to set parameters on the hibernate query
	 */
	public PageableQueryWork(final Session session, final QueryAssociationInterface queryAssociation,
            final EntryFilterInterface entryFilter, final QueryNameBuilderInterface queryNameBuilder,
            final FilterParameterExtractorInterface filterParameterExtractor,
            final Map<String, QueryParameterTransformerInterface> parameterTransformerMap,
            final QueryParameterBinderInterface queryParameterBinder, final List<String> personIdentifiers,
            final Class<?> pointInTimeUserType, final String applicationName, final String siteId)
	{
		super(session, queryAssociation, entryFilter, queryNameBuilder, filterParameterExtractor, parameterTransformerMap,
				queryParameterBinder, personIdentifiers, pointInTimeUserType, applicationName, siteId);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param session
	 *            Hibernate Session used to run the query.
	 * @param entryFilter
	 *            Object representing the entry filter query parameters.
	 * @param queryAssociation
	 * 			  Object containing information about the domain entry point and
	 * 			  its association with the DB entity names.
	 * @param queryNameBuilder
	 *            The query name builder capable of using the template ID, domain
	 *            entry point and query association name to build query names.
	 * @param filterParameterExtractor
	 *            Extractor of the entry filter to name value pairs
	 * @param parameterTransformerMap
	 *            Map of query parameter transformers
	 * @param queryParameterBinder
	 *            QueryParameterBinderInterface object used to set parameters on the hibernate query
	 * @param templateTimeoutMap
	 *            Map of templates to set a query timeout
	 * @param marshallerUnmarshaller
	 *            Allows for unmarshalling of an object
	 */
	public PageableQueryWork(final Session session, final QueryAssociationInterface queryAssociation,
            final EntryFilterInterface entryFilter, final QueryNameBuilderInterface queryNameBuilder,
            final FilterParameterExtractorInterface filterParameterExtractor,
            final Map<String, QueryParameterTransformerInterface> parameterTransformerMap,
            final QueryParameterBinderInterface queryParameterBinder, 
            final Map<String, String> templateTimeoutMap, final List<String> personIdentifiers,
            final Class<?> pointInTimeUserType, final String applicationName, final String siteId,
            final JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller)
	{
		super(session, queryAssociation, entryFilter, queryNameBuilder, filterParameterExtractor, parameterTransformerMap,
				queryParameterBinder, templateTimeoutMap, personIdentifiers, pointInTimeUserType, 
				applicationName, siteId, marshallerUnmarshaller);
	}
	
	/**
	 * Runs the hibernate query and adds the resulting elements to the results as a
	 * collection of sibling elements.
	 */
	@Override
	public void run()
	{
		// get the start time and try catch
		long startTime = System.currentTimeMillis();
		// Any failure, including one from prepareQuery, is logged as unsuccessful and stored
		// through addException rather than rethrown.
		try
		{
			// build a query object from the named query
			Query query = this.prepareQuery(session, queryAssociation.getAssociationName(), 
					entryFilter, personIdentifiers);
			// A null query is not an error. Nothing is added to the results and no timing is
			// logged.
			if (query != null)
			{
				// The start time is reset so the success timing excludes query preparation.
				startTime = System.currentTimeMillis();
				// execute the query in read only mode
				query.setReadOnly(true);  // only read operations
				
				// get a scrollable object from the query
				ScrollableResults scrollableResults = query.scroll();
				
				// move to the last row to get the total number of results - if there are
				// no results skip the rest
				if (scrollableResults.last())
				{
					// number of records just use row number
					int indexOfLast = scrollableResults.getRowNumber();
		            
		            // switch based on count only filter
		            int pagingOffset = 0;
		            // For count-only filters these stay 0 and only the total is reported.
		            int firstRowNumber = 0;
		            int lastRowNumber = 0;
		            if (!entryFilter.isCountOnly())
		            {
					    // check for paging
					    if (entryFilter.isPagingFilter() && isEntryPointQuery())
					    {
					    	// Page numbers are 1-based. For example, page 3 with size 10 gives
					    	// offset 20.
					    	pagingOffset = (entryFilter.getPageNumber() - INDEX_OFFSET_BY_1) * entryFilter.getPageSize();
					        query.setFirstResult(pagingOffset);
					        // A page size of 0 or less sets no maximum, so every row from the
					        // offset onward is returned.
					        if (entryFilter.getPageSize() > 0){
					        	query.setMaxResults(entryFilter.getPageSize());
					        }
					        // The query is scrolled again so the first and max results take
					        // effect. indexOfLast still holds the unpaged total.
					        scrollableResults.close();
					        scrollableResults = query.scroll();
					    }

			            // A page that starts past the end is empty: its first record is the offset's
			            // and its last the one before.
			            firstRowNumber = pagingOffset;
			            lastRowNumber = pagingOffset - 1;
			            if (scrollableResults.first())
			            {
				            // Row numbers in the paged scroll restart at 0, so the offset is added
				            // back. With offset 20, the first row becomes 20 and is shown as 21.
				            firstRowNumber = scrollableResults.getRowNumber() + pagingOffset;
			            	do 
				            {
			            		// each row is marshalled as DefaultQueryWork does
			            		// NOTE: need to always use index zero here or we will miss things
			            		results.add(marshalObjectToElement(scrollableResults.get()[0]));
							} while (scrollableResults.next());
			            	// With 10 rows on the page, the last row number is 9 + 20 = 29 and is
			            	// shown as 30.
			            	scrollableResults.last();
			            	// row numbers are relative to the paged result set, so add the offset
			            	lastRowNumber = scrollableResults.getRowNumber() + pagingOffset;
			            }
		            }
		            // add paging stuff to document
		            this.addPagingInfoToResults(firstRowNumber, lastRowNumber, indexOfLast);
				}
				scrollableResults.close();
				
				// log the finish time
				long finishTime = System.currentTimeMillis();
				if (this.performanceLog.isInfoEnabled())
				{
					this.performanceLog.logFinishTime(startTime, finishTime, 
		            		"DefaultQueryWork.run()", entryFilter.getDomainEntryPoint(), entryFilter.getTemplateId(),
		                    entryFilter.getRequestId(), this.siteId, true, "jdbc");
				}
			}
		}
		catch (Exception ex)
		{
			long finishTime = System.currentTimeMillis();
			if (this.performanceLog.isInfoEnabled())
			{
				this.performanceLog.logFinishTime(startTime, finishTime, 
	            		"DefaultQueryWork.run()", entryFilter.getDomainEntryPoint(), entryFilter.getTemplateId(),
	                    entryFilter.getRequestId(), this.siteId, false, "jdbc");
			}
			
			// lastly save the error
			this.addException(ex, applicationName);
		}
	}
	
	/**
	 * The names are compared case-insensitively. Paging and count elements apply only to the
	 * entry-point entity, and associated queries return all their rows.
	 */
	private boolean isEntryPointQuery()
	{
		// if entry point entity is not null, return true if the selected model is entry point entity
		return (queryAssociation.getFilterModelName() != null 
				&& queryAssociation.getFilterModelName().equalsIgnoreCase(entryFilter.getDomainEntryPoint()));
	}
	
	/**
	 * All three arguments are zero-based and are written one-based.
	 */
	private void addPagingInfoToResults(int indexPageFirstResult, int indexPageLastResult, int indexLastResult)
	{
		// if this is not the entry point query don't do anything to results
		if (!(isEntryPointQuery()))
		{
			return;
		}
		
		// check for paging
		if (entryFilter.isPagingFilter())
		{
		    // first record
			Element pageInfoElement = DocumentHelper.createElement("pageInformation");
			Element pageFirstRecordElement = DocumentHelper.createElement("pageFirstRecord");
			Element pageLastRecordElement = DocumentHelper.createElement("pageLastRecord");
			pageInfoElement.add(pageFirstRecordElement);
			pageInfoElement.add(pageLastRecordElement);
			// Zero-based indexes 20 and 29 are written as 21 and 30.
			pageFirstRecordElement.setText(String.valueOf(indexPageFirstResult + INDEX_OFFSET_BY_1));
			pageLastRecordElement.setText(String.valueOf(indexPageLastResult + INDEX_OFFSET_BY_1));
		    results.add(pageInfoElement);
		}
		
	    // add number of records element
		Element totalResultsElement = DocumentHelper.createElement("totalResultCount");
		// A last index of 24 is written as a total of 25.
		totalResultsElement.setText(String.valueOf(indexLastResult + INDEX_OFFSET_BY_1));
		results.add(totalResultsElement);
	}
}

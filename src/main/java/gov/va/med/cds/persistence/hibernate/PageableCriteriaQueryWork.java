package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.LogicalExpression;
import org.hibernate.criterion.Restrictions;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * Builds the query with the Criteria API instead of a named query, then wraps it in
 * HibernateQueryCriteriaDelegate so the inherited scrolling and paging in run() work unchanged.
 */
public class PageableCriteriaQueryWork extends PageableQueryWork 
{

	public PageableCriteriaQueryWork(final Session session, 
			final QueryAssociationInterface queryAssociation,
            final EntryFilterInterface entryFilter,
            final QueryNameBuilderInterface queryNameBuilder,
            final FilterParameterExtractorInterface filterParameterExtractor,
            final Map<String, QueryParameterTransformerInterface> parameterTransformerMap,
            final QueryParameterBinderInterface queryParameterBinder,
            final Map<String, String> templateTimeoutMap,
            final List<String> personIdentifiers,
            final Class<?> pointInTimeUserType,
            final String applicationName,
            final String siteId,
            final JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller)
	{
		super(session, queryAssociation, entryFilter, queryNameBuilder, 
				filterParameterExtractor, parameterTransformerMap, 
				queryParameterBinder, templateTimeoutMap, 
				personIdentifiers, pointInTimeUserType, applicationName, siteId, marshallerUnmarshaller);
	}
	
	/**
	 * Returns null when a patient-centric filter has no identifiers, and run() then adds nothing.
	 * The "pids" and "dateRanges" entries are removed from the parameter map before the generic
	 * loop, so only plain properties are left to become column restrictions.
	 */
	@Override
	protected Query prepareQuery(Session aSession, final String associationName, 
            final EntryFilterInterface aEntryFilter,  final List<String> personIdentifiers)
	{
		String entityName = this.queryAssociation.getFilterModelName();
		
		// HAVE TO ACCESS SOME METADATA - DON'T LIKE THIS
		session.getSessionFactory().getClassMetadata(entityName);
		    
		// OK GET INITIAL QUERY OBJECT
		Criteria criteria = session.createCriteria(entityName);
		
		// GET PARAMETERS 
		Map<String, Object> queryParameterMap = getFilterParameters(aEntryFilter);
		
		// BUILD SQL RESTRICTIONS FIRST
		if (aEntryFilter.isPatientCentricFilter()) 
		{
			// A null query makes run() skip execution, paging info and logging.
			if (personIdentifiers == null || personIdentifiers.size() == 0) 
			{
				// at this point we have no patient identifications - the query 
				// result should be null
				return null;
			}

			// patient centric filter add appropriate identifiers to list of query parameters
			addPatientIdentifiers(aEntryFilter, personIdentifiers, queryParameterMap);
			
			// now get the id criterion info
			Object[] pids = ((List<String>)queryParameterMap.remove("pids")).toArray();
			// The restriction compares "facility/identity" built in SQL, so each pid must already
			// be in that form. For example, "A/7" matches facility A with identity 7.
			String patientIdentityColumn = this.propertyToColumn(entityName, "patient.identifier.identity");
			String patientAssigningAuthColumn = this.propertyToColumn(entityName, "patient.identifier.assigningFacility");
			String sqlRestriction = String.format("{alias}.%s || '/' || {alias}.%s  in (%s) ", 
					patientAssigningAuthColumn, patientIdentityColumn, this.arrayToParameterizationString(pids));
			// There is one STRING type per pid so that the value, type and '?' counts all match.
			Type [] types = new Type [pids.length];
			Arrays.fill(types, StandardBasicTypes.STRING);
			criteria.add(Restrictions.sqlRestriction(sqlRestriction, pids, types));
		}

		// next do date ranges if necessary
		Map<String, Object> dateRanges = (Map<String, Object>)queryParameterMap.remove("dateRanges");
		// Each date property becomes "column between begin and end OR column is null", so rows
		// with no date always match.
		if (dateRanges != null && dateRanges.size() > 0)
		{
			for (String propertyName : dateRanges.keySet())
			{
				// use the second column mapped to the property
				String columnName = this.propertyToColumn(entityName, propertyName, 1);
				
		    	// this is adapted for oracle
				// TODO - if changing database need to change this sql clause as well
				String sqlRestrictionLeft = String.format("{alias}.%s between SYS_EXTRACT_UTC(?) and SYS_EXTRACT_UTC(?)", columnName);
				String sqlRestrictionRight = String.format("{alias}.%s is null", columnName);
				@SuppressWarnings("unchecked")
				Map<String, Calendar>  dateRange = (Map<String, Calendar>)dateRanges.get(propertyName);
				// The types array is sized from the range map's entry count, so the map must hold
				// exactly "begin" and "end" to line up with the two placeholders.
				Type [] types = new Type[dateRange.values().size()];
				Arrays.fill(types, StandardBasicTypes.TIMESTAMP);
				// A missing begin or end binds null. The between test then matches nothing, and
				// only rows with a null column still qualify.
				Object [] params = {dateRange.get("begin"), dateRange.get("end")};
				LogicalExpression logicalExpression = Restrictions.or(Restrictions.sqlRestriction(sqlRestrictionLeft, params, types), 
						Restrictions.sqlRestriction(sqlRestrictionRight));
				criteria.add(logicalExpression);
			}
		}
		
		// no special handling for regular filter parameters
		// just add regular constraints for filter condition 
		if (queryParameterMap != null && !queryParameterMap.isEmpty())
		{
		    // iterate over collection adding constraints
		    Set<String> paramNames = queryParameterMap.keySet();
		    // Each remaining parameter adds its own restriction, and Criteria ANDs them together.
		    for (String paramName : paramNames) 
		    {
				Object param = queryParameterMap.get(paramName);
				
				// get column name for case sensitive search
				String columnName = this.propertyToColumn(entityName, paramName);
				
		        if (param instanceof List<?>) 
		        {
		            // is a collection
		            List<?> lstParam = (List<?>) param;
		            // The list must hold only Strings. Any other element makes toArray throw
		            // ArrayStoreException.
		            String[] arrParam = lstParam.toArray(new String[0]);
					// convert all elements to uppercase
					arrParam = stringArrayToAllUppers(arrParam);
					Type [] types = new Type [arrParam.length];
					Arrays.fill(types, StandardBasicTypes.STRING);
		            String sqlRestriction = String.format("upper({alias}.%s) in (%s)", columnName, 
		            		this.arrayToParameterizationString(arrParam));
		            criteria.add(Restrictions.sqlRestriction(sqlRestriction, arrParam, types));
		        } 
		        else 
		        {
		        	// is not a collection then its just a regular property - so add
		        	// regular and easy restriction
		        	String sqlRestriction = String.format("upper({alias}.%s) = upper(?)", columnName);
		        	// Both sides go through SQL upper(), so a single value also matches regardless
		        	// of case.
		        	criteria.add(Restrictions.sqlRestriction(sqlRestriction, 
		        			queryParameterMap.get(paramName), StandardBasicTypes.STRING));
		        }
		    }
		}
		
		// add and return new query
		return new HibernateQueryCriteriaDelegate(criteria);
	}
	
	/**
	 * Builds one '?' per element, for example 3 elements gives "?, ?, ?". An empty array still
	 * yields a single "?".
	 */
	private String arrayToParameterizationString(Object [] arr)
	{
		StringBuilder sbParamString = new StringBuilder();
		for (int ii=0; ii < arr.length-1; ii++)
		{
            sbParamString.append("?, ");
		}
		sbParamString.append("?");
		
		return sbParamString.toString();
	}
	
	private String propertyToColumn(String entityName, String propertyName)
	{
		return this.propertyToColumn(entityName, propertyName, 0);
	}
	
	/**
	 * columnIdx is zero-based. Throws IllegalArgumentException when the metadata is not an
	 * AbstractEntityPersister or the property maps to too few columns.
	 */
	private String propertyToColumn(String entityName, String propertyName, int columnIdx)
	{
		// ok now we get column name
		ClassMetadata meta = session.getSessionFactory().getClassMetadata(entityName); 
		if (meta instanceof AbstractEntityPersister)
		{
			// this is the only way I can find to get the property column info
			AbstractEntityPersister persister = (AbstractEntityPersister)meta;
			String[] columns = persister.toColumns(propertyName);
			if (columns.length > columnIdx)
			{
				return columns[columnIdx];
			}
		}
		
		throw new IllegalArgumentException("Can't get column name for entity.");
	}
	
	/**
	 * Returns a new array and leaves the input unchanged. A null element throws
	 * NullPointerException.
	 */
	private String [] stringArrayToAllUppers(String [] strArr)
	{
		String [] retVal = new String[strArr.length];
		for (int ii=0; ii<strArr.length; ii++)
		{
			retVal[ii] = strArr[ii].toUpperCase();
		}
		
		return retVal;
	}
}

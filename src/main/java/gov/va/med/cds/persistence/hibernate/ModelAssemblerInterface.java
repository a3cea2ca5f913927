package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;

import java.util.List;

import org.dom4j.Document;

/**
 * Interface for a class that assembles the query work into a java model class - such as an 
 * org.dom4j.Document.
 * 
 */
public interface ModelAssemblerInterface {
	/**
	 * 
	 * @param entryFilter
	 * @param queryWork the results of the query work
	 * @return query results in the specified java model
	 */
	public Document assembleModel(final EntryFilterInterface entryFilter, 
			List<QueryWorkInterface> queryWork);
}

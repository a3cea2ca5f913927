package gov.va.med.cds.filter;

import gov.va.med.cds.clinicaldata.FilterMetaDataInterface;

import java.util.Collection;

/**
 * The source of the filters: their ids by VHIM version and, for each id, the filter schema with its
 * metadata.
 */
public interface FilterServiceInterface {

	/**
	 * Prepares the service; called before anything else is asked of it.
	 */
	void initialize();

	boolean isAlive();

	/**
	 * Each version returned can be passed to getActiveFilterIds.
	 */
	Collection<String> getVhimVersions();

	/**
	 * Ids for which getFilterMetaData can be asked.
	 */
	Collection<String> getActiveFilterIds(String aVhimVersion);

	/**
	 * @return the filter's metadata with its schema, or null when the service has no such filter
	 */
	FilterMetaDataInterface getFilterMetaData(String aFilterId);
}

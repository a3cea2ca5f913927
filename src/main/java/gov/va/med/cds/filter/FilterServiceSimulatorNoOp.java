package gov.va.med.cds.filter;

import gov.va.med.cds.clinicaldata.FilterMetaDataInterface;

import java.util.Collection;
import java.util.Properties;

/**
 * No-op implementation for testing purposes.
 * 
 */
public class FilterServiceSimulatorNoOp 
  implements FilterServiceInterface
{
  /**
   * Always true, so a health check against this simulator never fails.
   */
  public boolean isAlive()
  {
    return true;
  }

  /**
   * Does nothing.
   * @see gov.va.med.cds.filter.FilterServiceInterface#getActiveFilterIds(String)
   */
  public Collection<String> getActiveFilterIds(String aVhimVersion)
    throws FilterServiceException
  {
    // Callers must handle null here; iterating the result directly would throw
    // NullPointerException.
    return null;
  }

  /**
   * Does nothing.
   * @see gov.va.med.cds.filter.FilterServiceInterface#getFilterMetaData(String)
   */
  public FilterMetaDataInterface getFilterMetaData(String aFilterIdentifier)
    throws FilterServiceException
  {
    // Null here stands for "no such filter" for every id, including valid ones.
    return null;
  }

  /**
   * Does nothing.
   * @see gov.va.med.cds.filter.FilterServiceInterface#getVhimVersions()
   */
  public Collection<String> getVhimVersions()
    throws FilterServiceException
  {
    return null;
  }

  /**
   * Does nothing.
   * @see gov.va.med.cds.filter.FilterServiceInterface#initialize()
   */
  public void initialize()
  {}
  
  /**
   * Does nothing.
   */
  public synchronized void setTestFilters(Properties testProperties)
  {}

}

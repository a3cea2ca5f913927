package gov.va.med.cds.filter;

import java.util.Set;

/**
 * Exposes parameter lookups only. A value not set by the caller falls back to the default declared
 * in the filter, or to null when no default exists.
 */
public interface ParameterMapInterface 
{
  /**
   * Returns all parameter names defined in the filter
   *
   * @return java.util.Set
   */
  public abstract Set<String> getFilterParameterNames();

  /**
   * Returns the value assigned to the indicated parameter name. If no value
   * has been assigned then the default value defined as part of the filter
   * parameter definition is returned. If no value has been assigned and the
   * filter parameter has no default value null is returned.
   *
   * @param aParameterName java.lang.String
   * @return QueryParameter
   */
  public abstract QueryParameter<?> getParameterValue(String aParameterName);
  
}

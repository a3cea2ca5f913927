/*
 * A commonj Work query unit that exposes its association, its results as a plain Object, and
 * exceptions recorded with a site id.
 */
package gov.va.med.cds.persistence;

import commonj.work.Work;

import java.util.List;

public interface QueryWorkInterface extends Work {

  QueryAssociationInterface getQueryAssociation();
  
  Object getResults();
  
  List<Exception> getExceptions();

  void addException(Exception e, String siteId);
}

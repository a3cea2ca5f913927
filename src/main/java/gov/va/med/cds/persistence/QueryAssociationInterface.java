/*
 * Read-only accessors for a filter-model association: its names, keys, parent, and whether it may
 * be collapsed.
 */
package gov.va.med.cds.persistence;

public interface QueryAssociationInterface {

  String getAssociationName();
  String getParentKey();
  String getKey();
  String getFilterModelName();
  String getAssociationParent();
  boolean isCollapsable();
}

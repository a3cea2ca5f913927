/*
 * Mutable bean behind QueryAssociationInterface. Each getter returns the value its matching setter
 * last stored, with no validation or derivation.
 */
package gov.va.med.cds.persistence;

public class QueryAssociationMetaData implements QueryAssociationInterface {

  /**
   * The setters exist only on this class, so code holding the interface type cannot change these
   * values.
   */
  private String filterModelName;
  private String associationName;
  private String associationParent;
  private String key;
  private String parentKey;
  /**
   * This stays false until setCollapsable is called, while every String field stays null until its
   * setter runs.
   */
  private boolean collapsable = false;

  @Override
  public String getAssociationName() {
    return associationName;
  }

  public void setAssociationName(String associationName) {
    this.associationName = associationName;
  }

  @Override
  public String getParentKey() {
    return parentKey;
  }

  public void setParentKey(String parentKey) {
    this.parentKey = parentKey;
  }

  @Override
  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  @Override
  public String getFilterModelName() {
    return filterModelName;
  }

  public void setFilterModelName(String filterModelName) {
    this.filterModelName = filterModelName;
  }

  @Override
  public String getAssociationParent() {
    return associationParent;
  }

  public void setAssociationParent(String associationParent) {
    this.associationParent = associationParent;
  }

  @Override
  public boolean isCollapsable() {
    return collapsable;
  }

  public void setCollapsable(boolean collapsable) {
    this.collapsable = collapsable;
  }

}

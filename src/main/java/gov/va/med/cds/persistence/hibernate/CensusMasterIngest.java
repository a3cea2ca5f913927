/*
 * Empty class with no fields or methods.
 */
package gov.va.med.cds.persistence.hibernate;

public class CensusMasterIngest {
}

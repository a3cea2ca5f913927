/*
 * Declares no members, so a class can implement it without adding any methods.
 */
package gov.va.med.cds.transaction;

public interface WriteDataInterface {
}

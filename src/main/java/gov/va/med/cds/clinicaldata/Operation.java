package gov.va.med.cds.clinicaldata;

/**
 * The operation a template is for; the names are the requestType values of the template metadata.
 */
public enum Operation {
	/**
	 * The names must match the requestType values, so a constant cannot be renamed on its own.
	 */
	Create, Update, Delete, Append, Read
}

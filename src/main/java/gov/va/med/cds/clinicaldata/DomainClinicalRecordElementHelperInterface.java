package gov.va.med.cds.clinicaldata;

import org.dom4j.Element;

/**
 * Reads and prepares the clinical records of a domain for a write.
 */
public interface DomainClinicalRecordElementHelperInterface {

	/**
	 * Puts the record's persistent id into the record, before an update or delete.
	 * @return the id
	 */
	public String addIdToClinicalRecordElement(Element clinicalRecord);

	/**
	 * @return the record's assigning facility, or null when it has none
	 */
	public String getAssigningFacilityValue(Element clinicalRecord);
}

package gov.va.med.cds.clinicaldata;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Finds a record's identifier and assigning facility by XPaths relative to the record. The
 * identifier that a create answered with is the record's persistent id, so an update or delete
 * copies it into the element that holds the persistent id.
 */
public class DomainClinicalRecordElementHelper implements DomainClinicalRecordElementHelperInterface {

	/**
	 * The three paths come from the setters and must be set before either method is called.
	 */
	private String recordIdentifierPath;

	private String persistentIdElementName;

	private String assigningFacilityPath;

	/**
	 * The identifier is read before the persistent id element is touched; an existing element's
	 * text is replaced, so calling this twice still leaves one element.
	 */
	public String addIdToClinicalRecordElement(Element clinicalRecord) {
		String id = clinicalRecord.valueOf(recordIdentifierPath);
		Element idElement = clinicalRecord.element(persistentIdElementName);
		if (idElement == null) {
			idElement = clinicalRecord.addElement(persistentIdElementName);
		}
		idElement.setText(id);
		return id;
	}

	public String getAssigningFacilityValue(Element clinicalRecord) {
		Node assigningFacility = clinicalRecord.selectSingleNode(assigningFacilityPath);
		// Null when the path selects nothing; when it selects several nodes, the first one's text
		// is answered.
		return assigningFacility == null ? null : assigningFacility.getText();
	}

	/**
	 * @param recordIdentifierPath the XPath of the record's identifier, e.g. recordIdentifier/identity
	 */
	public void setRecordIdentifierPath(String recordIdentifierPath) {
		this.recordIdentifierPath = recordIdentifierPath;
	}

	/**
	 * @param persistentIdElementName the record's child that holds the persistent id
	 */
	public void setPersistentIdElementName(String persistentIdElementName) {
		this.persistentIdElementName = persistentIdElementName;
	}

	/**
	 * @param assigningFacilityPath the XPath of the record's assigning facility
	 */
	public void setAssigningFacilityPath(String assigningFacilityPath) {
		this.assigningFacilityPath = assigningFacilityPath;
	}
}

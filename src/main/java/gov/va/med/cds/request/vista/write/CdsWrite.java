/*
 * Turns the data section of a write request into one write entry per record. Callers set the data
 * element, the template id, the domain entry point, the template-to-element map and the request
 * id, then call extractData. extractData picks the record elements, validates each record's
 * patient identifier into personIdentifiers, and wraps each record in a CdsWriteData that is
 * collected into writeData. Both lists are null until extractData runs, and each call replaces
 * them.
 */
package gov.va.med.cds.request.vista.write;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.common.person.correlation.PersonIdentifier;
import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.request.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Object with methods for extracting information specific to 
 * Create requests
 *
 */
public class CdsWrite implements  CdsWriteInterface  {
	private String templateId;
	private DomainEntryPoint domainEntryPoint;
	private String requestId;
	private Element parentDataElement;
	private List <PersonIdentifierInterface> personIdentifiers = null;
	private List<EntryFilterInterface> writeData  = null;
	private String entryPointElement = null;
	/**
	 * Keys have the form "templateId-entryPointName", and each value is the element name that the
	 * records carry under the data element.
	 */
	private Map<String, String> templateEntryPointMap = null;
	public void setTemplateEntryPointMap(Map<String, String> templateEntryPointMap) {
		this.templateEntryPointMap = templateEntryPointMap;
	}

	public List <EntryFilterInterface> getWriteData() {
		return writeData;
	}
//The name of the document data element varies but this element is the same as the name
//of the entry point query property for the template's domain entry point

	public void extractData() {
	
		// For template id "T1" and entry point name "EP", the lookup key is "T1-EP", and the
		// mapped name selects the matching direct children of the data element. The data element,
		// the map and the domain entry point must all be set first, or this line throws
		// NullPointerException.
		List <Element> dataElementsList = parentDataElement.elements(this.templateEntryPointMap.get(String.format("%s-%s",templateId,this.domainEntryPoint.getName())));
		// Identifiers are validated before any write data is built, so a bad record throws before
		// writeData is replaced, and each CdsWriteData receives the complete identifier list.
		extractPatientIdentifiers(dataElementsList);
		extractCreateData(dataElementsList);
	}

	public void setDomainEntryPoint(DomainEntryPoint domainEntryPoint) {
		this.domainEntryPoint = domainEntryPoint;
	}
	
	public void setTemplateId(String templateId) {
		this.templateId =templateId;
	}

	public void setRequestId(String requestId) {
		this.requestId =requestId;		
	}
	public List<PersonIdentifierInterface> getPersonIdentifiers() {
		return this.personIdentifiers;
	}

	public String getDomainEntryPoint() {
		return this.domainEntryPoint.getName();
	}

	public String getRequestId() {
		return this.requestId;
	}

	public String getTemplateId() {
		return this.templateId;
	}
	
	/**
	 * Every record needs a patient/identifier child with non-blank trimmed assigningAuthority,
	 * assigningFacility and identity values. The first failure throws ValidationException and
	 * leaves personIdentifiers holding only the records checked so far.
	 */
	private void extractPatientIdentifiers(List <Element> recordElements) {
		this.personIdentifiers = new ArrayList<PersonIdentifierInterface>();
		for (Element record : recordElements) {
			PersonIdentifierInterface patientIdentifier = new PersonIdentifier();
			Element patient = record.element("patient");
			if(patient == null || patient.element("identifier") == null){
				throw new ValidationException (ErrorCodeEnum.NO_PATIENT_IDS_REQUESTED);
			}
			Element identifier = patient.element("identifier");
			patientIdentifier.setAssigningAuthority(identifier.elementTextTrim("assigningAuthority"));
			// elementTextTrim yields null for a missing child and an empty string for
			// whitespace-only text, so both cases are rejected here.
			if(patientIdentifier.getAssigningAuthority() == null || patientIdentifier.getAssigningAuthority().isEmpty()) {
				throw new ValidationException(ErrorCodeEnum.PATIENT_ID_MISSING_ASSIGNING_AUTHORITY);
			}
			patientIdentifier.setAssigningFacility(
					identifier.elementTextTrim("assigningFacility"));
			if(patientIdentifier.getAssigningFacility() == null || patientIdentifier.getAssigningFacility().isEmpty()) {
				throw new ValidationException(ErrorCodeEnum.PATIENT_ID_MISSING_ASSIGNING_FACILITY);
			}
			patientIdentifier.setIdentity(identifier.elementTextTrim("identity"));			
			if(patientIdentifier.getIdentity() == null || patientIdentifier.getIdentity().isEmpty()) {
				throw new ValidationException(ErrorCodeEnum.PATIENT_ID_MISSING_IDENTITY);
			}			
			this.personIdentifiers.add(patientIdentifier);
		}
	}
	
	/**
	 * Returns the same list as getWriteData.
	 */
	public List<EntryFilterInterface> getCreateData() {
		return this.writeData;
	}

	private void extractCreateData(List <Element> dataList) {
		this.writeData  = new ArrayList  <EntryFilterInterface> (); 
		CdsWriteData dataObj  = null;
		for (Element record : dataList) { 
			// Every entry is given the same shared list, which holds the identifiers of all
			// records and not only this one's. CdsWriteData parses its own record's patient
			// identifier again on its own.
			dataObj = new CdsWriteData(record,this.templateId, this.requestId, this.domainEntryPoint.getName(), this.personIdentifiers);
			this.writeData.add(dataObj);
		}
	}

	public void setEntryPointElement(String entryPointElement) {
		this.entryPointElement = entryPointElement;
	}

	public void setDataElement(Element parentDataElement) {
		this.parentDataElement = parentDataElement;		
 	}
}

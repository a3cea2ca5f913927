/*
 * Defines the contract for building write data from a request. Setters supply the data element,
 * the template id, the request id, the domain entry point and the entry point element name.
 * extractData then parses the element, and in CdsWrite the getters return the person identifiers
 * and one entry filter per record.
 */
package gov.va.med.cds.request.vista.write;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.filter.EntryFilterInterface;

import java.util.List;

import org.dom4j.Element;

/**
*This object contains the request data specific to the create request from the web
*/
public interface CdsWriteInterface {
	 public List<PersonIdentifierInterface> getPersonIdentifiers() ;
	 public List <EntryFilterInterface> getCreateData() ;
	 public String getDomainEntryPoint();
	 public String getRequestId() ;
	 public String getTemplateId();
	 public void setDataElement(Element parentDataElement) ;
	 public void setDomainEntryPoint(DomainEntryPoint domainEntryPoint) ;
	 public void setTemplateId(String templateId) ;
	 public void setRequestId(String requestId) ;
	 public void setEntryPointElement(String entryPointElement) ;
	 public void extractData() ;
}

package gov.va.med.cds.template.generated;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;

import javax.xml.bind.JAXBException;

import org.dom4j.Element;

/**
 * Turns the generated template classes into dom4j elements and back.
 */
public interface JaxBMarshallerUnmarshallerInterface {

	/**
	 * @return the object as an element named after its class's schema type
	 */
	public Element marshalToXmlElement(Object object, Class<?> objectClass) throws JAXBException;

	/**
	 * @return the record element as an object of the class of its domain entry point
	 */
	public Object unmarshalFromXmlElement(Element element, DomainEntryPoint domainEntryPoint);
}

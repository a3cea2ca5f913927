package gov.va.med.cds.template;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.DocumentResult;

/**
 * JAXB over the generated template classes. Records are marshalled to elements named like their
 * schema type with a lower-case first letter (type LabTestPromise gives labTestPromise); a record
 * element is unmarshalled to the class configured for its domain entry point.
 */
public class JaxBMarshallerUnmarshaller implements JaxBMarshallerUnmarshallerInterface {

	/**
	 * Built by setContextPath, which must run before any marshal or unmarshal.
	 */
	private JAXBContext jaxbContext;

	private Map<DomainEntryPoint, Class<?>> domainEntryPointClassMap = new HashMap<DomainEntryPoint, Class<?>>();

	/**
	 * @param contextPath the generated packages, separated by ':'
	 */
	public void setContextPath(String contextPath) throws JAXBException {
		jaxbContext = JAXBContext.newInstance(contextPath);
	}

	public void setDomainEntryPointClassMap(Map<DomainEntryPoint, Class<?>> domainEntryPointClassMap) {
		this.domainEntryPointClassMap = domainEntryPointClassMap;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Element marshalToXmlElement(Object object, Class<?> objectClass) throws JAXBException {
		XmlType xmlType = objectClass.getAnnotation(XmlType.class);
		// "##default" means JAXB derives the name, so the class's simple name is used.
		String typeName = xmlType == null || "##default".equals(xmlType.name()) ? objectClass.getSimpleName()
				: xmlType.name();
		// For example, LabTestPromise gives labTestPromise.
		QName elementName = new QName(Character.toLowerCase(typeName.charAt(0)) + typeName.substring(1));

		Marshaller marshaller = jaxbContext.createMarshaller();
		// A fragment has no document start events; DocumentResult still builds a document, and its
		// root is taken below.
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		DocumentResult result = new DocumentResult();
		// Wrapping in a JAXBElement names the element whether or not the class declares a root
		// element.
		marshaller.marshal(new JAXBElement(elementName, objectClass, object), result);
		// Detached so the caller can add it to another document.
		Element element = (Element) result.getDocument().getRootElement().detach();
		// JAXB declares every namespace of the context on the element; the unqualified records use
		// none of them.
		for (Namespace namespace : new ArrayList<Namespace>(element.declaredNamespaces())) {
			element.remove(namespace);
		}
		return element;
	}

	@Override
	public Object unmarshalFromXmlElement(Element element, DomainEntryPoint domainEntryPoint) {
		Class<?> recordClass = domainEntryPointClassMap.get(domainEntryPoint);
		if (recordClass == null) {
			throw new IllegalStateException("No class is configured for the domain entry point " + domainEntryPoint);
		}
		try {
			// Unmarshalled as the declared class, so the element's own name does not pick the
			// class.
			return jaxbContext.createUnmarshaller()
					.unmarshal(new StreamSource(new StringReader(element.asXML())), recordClass).getValue();
		} catch (JAXBException e) {
			// Wrapped unchecked because the interface method declares no exception.
			throw new DataBindingException(e);
		}
	}
}

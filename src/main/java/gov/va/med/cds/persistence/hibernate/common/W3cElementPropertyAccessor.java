package gov.va.med.cds.persistence.hibernate.common;

import java.lang.reflect.Method;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DOMWriter;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.property.BasicPropertyAccessor;
import org.hibernate.property.Getter;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;

/**
 * Accessor (hbm access="...") of a property whose user type reads a dom4j Element and whose class
 * holds a W3C DOM element, as JAXB classes do for an element bound to DOM (the labTests of a
 * LabTestPromise, VistaLabTestsUserType): the value is written to a DOM document when Hibernate sets
 * it. Getters and setters are the class's own.
 */
public class W3cElementPropertyAccessor implements PropertyAccessor {

	private final PropertyAccessor accessor = new BasicPropertyAccessor();

	@Override
	public Getter getGetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
		return accessor.getGetter(theClass, propertyName);
	}

	@Override
	public Setter getSetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
		final Setter setter = accessor.getSetter(theClass, propertyName);
		return new Setter() {
			@Override
			public void set(Object target, Object value, SessionFactoryImplementor factory) {
				setter.set(target, value == null ? null : toW3c((Element) value), factory);
			}

			@Override
			public String getMethodName() {
				return setter.getMethodName();
			}

			@Override
			public Method getMethod() {
				return setter.getMethod();
			}
		};
	}

	private static org.w3c.dom.Element toW3c(Element element) {
		try {
			return new DOMWriter().write(DocumentHelper.createDocument(element.createCopy())).getDocumentElement();
		} catch (DocumentException e) {
			throw new HibernateException(e);
		}
	}
}

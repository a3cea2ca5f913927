package gov.va.med.cds.persistence.hibernate.common;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.property.BasicPropertyAccessor;
import org.hibernate.property.Getter;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;

/**
 * Accessor (hbm access="...") of a property whose user type reads and writes a dom4j Element and
 * whose class holds a W3C DOM element, as JAXB classes do for an element bound to DOM (the labTests
 * of a LabTestPromise, VistaLabTestsUserType; the supplementalOxygen of a vital sign observation,
 * SupplementalOxygenUserType): the value is written to a DOM document when Hibernate sets it, and
 * read into a dom4j document when Hibernate gets it, e.g. to insert or update it. Getters and
 * setters are the class's own.
 */
public class W3cElementPropertyAccessor implements PropertyAccessor {

	private final PropertyAccessor accessor = new BasicPropertyAccessor();

	@Override
	public Getter getGetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
		// The owner's own getter is found by the basic accessor and wrapped.
		final Getter getter = accessor.getGetter(theClass, propertyName);
		return new Getter() {
			@Override
			public Object get(Object owner) {
				Object value = getter.get(owner);
				// Each call builds a new dom4j element. Changing it does not change the owner's
				// DOM element.
				return value == null ? null : toDom4j((org.w3c.dom.Element) value);
			}

			@Override
			public Object getForInsert(Object owner, @SuppressWarnings("rawtypes") Map mergeMap, SessionImplementor session) {
				// An insert reads the same conversion, and the merge map is not used.
				return get(owner);
			}

			@Override
			public Member getMember() {
				return getter.getMember();
			}

			@Override
			public Class<?> getReturnType() {
				return getter.getReturnType();
			}

			@Override
			public String getMethodName() {
				return getter.getMethodName();
			}

			@Override
			public Method getMethod() {
				return getter.getMethod();
			}
		};
	}

	@Override
	public Setter getSetter(@SuppressWarnings("rawtypes") Class theClass, String propertyName) {
		final Setter setter = accessor.getSetter(theClass, propertyName);
		return new Setter() {
			@Override
			public void set(Object target, Object value, SessionFactoryImplementor factory) {
				// Null is passed through to the setter unconverted.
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

	private static Element toDom4j(org.w3c.dom.Element element) {
		// The new document comes from the owner document's own DOM implementation. importNode
		// copies deeply, because appending a node from another document would fail and would move
		// the owner's element.
		org.w3c.dom.Document document = element.getOwnerDocument().getImplementation().createDocument(null, null, null);
		document.appendChild(document.importNode(element, true));
		return new DOMReader().read(document).getRootElement();
	}

	private static org.w3c.dom.Element toW3c(Element element) {
		try {
			// The copy is needed because the new document takes the element as its root, and dom4j
			// refuses an element that already has a parent. The value Hibernate holds is left in
			// its own tree.
			return new DOMWriter().write(DocumentHelper.createDocument(element.createCopy())).getDocumentElement();
		} catch (DocumentException e) {
			// Conversion failures surface as HibernateException.
			throw new HibernateException(e);
		}
	}
}

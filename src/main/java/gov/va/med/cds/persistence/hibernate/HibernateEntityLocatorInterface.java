/*
 * Looks up an entity of type T through a given Hibernate session.
 */
package gov.va.med.cds.persistence.hibernate;

import org.hibernate.Session;

public interface HibernateEntityLocatorInterface<T> {
  public T find(Session session, T entity) ;
}

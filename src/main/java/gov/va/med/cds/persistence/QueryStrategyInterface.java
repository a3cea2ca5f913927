package gov.va.med.cds.persistence;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.hibernate.ModelAssemblerInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;

import java.util.List;

import org.hibernate.SessionFactory;

/**
 * Interface encapsulating creating QueryWorkInterface objects.
 * Also provides a reference to a ModelAssembler implementation that is able to take those results
 * and assemble them.
 */
public interface QueryStrategyInterface {

  /**
   * Person identifiers arrive as plain strings here rather than PersonIdentifierInterface, so
   * conversion happens before this call.
   */
  List<QueryWorkInterface> createQueryWork(SessionFactory sessionFactory, EntryFilterInterface entryFilter, List<String> personIdentifiers, Class<?> pointInTimeUserType,
      String siteId, JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller);

  ModelAssemblerInterface getModelAssembler();
}

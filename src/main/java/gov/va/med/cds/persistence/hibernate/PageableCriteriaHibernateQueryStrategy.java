/*
 * Keeps every setting of HibernateQueryStrategy and changes only the kind of work. createQueryWork
 * passes the same arguments, in the same order, to a PageableCriteriaQueryWork.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;

import java.util.List;

import org.hibernate.Session;

/**
 * Query strategy for paged HDR reads built as criteria on the association's entity: each
 * association becomes a PageableCriteriaQueryWork.
 */
public class PageableCriteriaHibernateQueryStrategy extends HibernateQueryStrategy {

	@Override
	protected QueryWorkInterface createQueryWork(Session session, QueryAssociationInterface queryAssociation,
			EntryFilterInterface entryFilter, List<String> personIdentifiers, Class<?> pointInTimeUserType,
			String siteId, JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller) {
		// The argument order must match the constructor's. The inherited loop calls this once per
		// association, each time with its own session.
		return new PageableCriteriaQueryWork(session, queryAssociation, entryFilter, queryNameBuilder,
				filterParameterExtractor, parameterTransformerMap, queryParameterBinder, templateTimeoutMap,
				personIdentifiers, pointInTimeUserType, applicationName, siteId, marshallerUnmarshaller);
	}
}

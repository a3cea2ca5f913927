/*
 * Keeps all the collaborators and settings of HibernateQueryStrategy. The only difference is that
 * each association's work is a PageableQueryWork.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;

import java.util.List;

import org.hibernate.Session;

/**
 * Query strategy for paged HDR reads through named queries: each association becomes a
 * PageableQueryWork.
 */
public class PageableHibernateQueryStrategy extends HibernateQueryStrategy {

	@Override
	protected QueryWorkInterface createQueryWork(Session session, QueryAssociationInterface queryAssociation,
			EntryFilterInterface entryFilter, List<String> personIdentifiers, Class<?> pointInTimeUserType,
			String siteId, JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller) {
		// Takes the same arguments as the parent's DefaultQueryWork, in the same order. Only the
		// class built differs, so a new setting must be added in both places.
		return new PageableQueryWork(session, queryAssociation, entryFilter, queryNameBuilder,
				filterParameterExtractor, parameterTransformerMap, queryParameterBinder, templateTimeoutMap,
				personIdentifiers, pointInTimeUserType, applicationName, siteId, marshallerUnmarshaller);
	}
}

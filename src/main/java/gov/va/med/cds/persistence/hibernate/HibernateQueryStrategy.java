/*
 * Shares one set of HDR read collaborators across works. The query name builder, filter parameter
 * extractor and parameter binder injected here, plus the inherited transformers, timeouts and
 * application name, go into each DefaultQueryWork it creates. The fields are protected so the
 * pageable subclasses can build their own works from the same settings.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.AbstractQueryStrategy;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;

import java.util.List;

import org.hibernate.Session;

/**
 * Query strategy for HDR reads through named Hibernate queries: each association becomes a
 * DefaultQueryWork, whose rows are marshalled to XML.
 */
public class HibernateQueryStrategy extends AbstractQueryStrategy {

	protected QueryNameBuilderInterface queryNameBuilder;
	protected FilterParameterExtractorInterface filterParameterExtractor;
	protected QueryParameterBinderInterface queryParameterBinder;

	@Override
	protected QueryWorkInterface createQueryWork(Session session, QueryAssociationInterface queryAssociation,
			EntryFilterInterface entryFilter, List<String> personIdentifiers, Class<?> pointInTimeUserType,
			String siteId, JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller) {
		// The marshaller is passed in by the caller on each request rather than read from a field.
		// The session is the new one the base class opened for this association alone.
		return new DefaultQueryWork(session, queryAssociation, entryFilter, queryNameBuilder,
				filterParameterExtractor, parameterTransformerMap, queryParameterBinder, templateTimeoutMap,
				personIdentifiers, pointInTimeUserType, applicationName, siteId, marshallerUnmarshaller);
	}

	public void setQueryNameBuilder(QueryNameBuilderInterface queryNameBuilder) {
		this.queryNameBuilder = queryNameBuilder;
	}

	public void setFilterParameterExtractor(FilterParameterExtractorInterface filterParameterExtractor) {
		this.filterParameterExtractor = filterParameterExtractor;
	}

	public void setQueryParameterBinder(QueryParameterBinderInterface queryParameterBinder) {
		this.queryParameterBinder = queryParameterBinder;
	}
}

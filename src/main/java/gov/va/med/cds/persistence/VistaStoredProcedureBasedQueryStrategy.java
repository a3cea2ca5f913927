package gov.va.med.cds.persistence;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.hibernate.VistaStoredProcedureQueryWork;
import gov.va.med.cds.response.strategy.VistaStoredProcedureResponseStrategyInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * Query strategy for reads through VistA stored procedures: each association becomes a
 * VistaStoredProcedureQueryWork that calls the procedure named in the query map and formats the
 * rows with the response strategy.
 */
public class VistaStoredProcedureBasedQueryStrategy extends AbstractQueryStrategy {

	/**
	 * The same map instance goes to every work.
	 */
	protected Map<String, String> queryMap;
	protected PooledConnectionUnwrapperInterface pooledConnectionUnwrapper;
	protected VistaStoredProcedureResponseStrategyInterface vistaResponseStrategy;

	@Override
	protected QueryWorkInterface createQueryWork(Session session, QueryAssociationInterface queryAssociation,
			EntryFilterInterface entryFilter, List<String> personIdentifiers, Class<?> pointInTimeUserType,
			String siteId, JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller) {
		// Subclasses override newQueryWork only. The timeouts and the connection unwrapper are set
		// here afterwards, so every kind of work gets them the same way.
		VistaStoredProcedureQueryWork queryWork = newQueryWork(session, queryAssociation, entryFilter,
				personIdentifiers, siteId);
		queryWork.setTemplateTimeoutMap(templateTimeoutMap);
		queryWork.setPooledConnectionUnwrapper(pooledConnectionUnwrapper);
		return queryWork;
	}

	/**
	 * @return the work for one association, before its timeouts and connection unwrapper are set
	 */
	protected VistaStoredProcedureQueryWork newQueryWork(Session session, QueryAssociationInterface queryAssociation,
			EntryFilterInterface entryFilter, List<String> personIdentifiers, String siteId) {
		// The point-in-time user type and the marshaller play no part in this kind of work.
		return new VistaStoredProcedureQueryWork(session, queryAssociation, entryFilter, personIdentifiers,
				parameterTransformerMap, queryMap, vistaResponseStrategy, applicationName, siteId);
	}

	/**
	 * @param queryMap the procedure calls, "exec NAME(?,...)", keyed by
	 *            "templateId.domainEntryPoint.association[.identifiers|.date][.parameter...]"
	 */
	public void setQueryMap(Map<String, String> queryMap) {
		this.queryMap = queryMap;
	}

	public void setPooledConnectionUnwrapper(PooledConnectionUnwrapperInterface pooledConnectionUnwrapper) {
		this.pooledConnectionUnwrapper = pooledConnectionUnwrapper;
	}

	public void setVistaResponseStrategy(VistaStoredProcedureResponseStrategyInterface vistaResponseStrategy) {
		this.vistaResponseStrategy = vistaResponseStrategy;
	}
}

package gov.va.med.cds.persistence;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.hibernate.VistaStoredProcedureQueryWork;
import gov.va.med.cds.persistence.hibernate.VistaStoredProcedureWriteWork;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

/**
 * Query strategy for creates at VistA sites: each association becomes a
 * VistaStoredProcedureWriteWork that sends the write filter's data to the procedure named in the
 * query map.
 */
public class VistaStoredProcedureWriteQueryStrategy extends VistaStoredProcedureBasedQueryStrategy {

	private Map<String, Set<String>> templateIdToDataListMap;

	@Override
	protected VistaStoredProcedureQueryWork newQueryWork(Session session, QueryAssociationInterface queryAssociation,
			EntryFilterInterface entryFilter, List<String> personIdentifiers, String siteId) {
		// Returned under the base type, so the inherited createQueryWork still sets the timeouts
		// and the connection unwrapper on it.
		VistaStoredProcedureWriteWork writeWork = new VistaStoredProcedureWriteWork(session, queryAssociation,
				entryFilter, personIdentifiers, parameterTransformerMap, queryMap, vistaResponseStrategy,
				applicationName, siteId);
		writeWork.setVistaResponseStrategy(vistaResponseStrategy);
		// Every write work gets the same map instance; it is null until setTemplateIdToDataListMap
		// is called.
		writeWork.setTemplateIdToDataListMap(templateIdToDataListMap);
		return writeWork;
	}

	/**
	 * @param templateIdToDataListMap per template id, the data names sent to the procedure, in
	 *            order (a LinkedHashSet keeps the configured order)
	 */
	public void setTemplateIdToDataListMap(Map<String, Set<String>> templateIdToDataListMap) {
		this.templateIdToDataListMap = templateIdToDataListMap;
	}
}

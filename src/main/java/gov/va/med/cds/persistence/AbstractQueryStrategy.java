/*
 * Builds the works for one request. The public createQueryWork walks the configured associations
 * in list order and opens a new Session from the given factory for each. It hands that session,
 * with the filter, person identifiers, point-in-time type, site id and marshaller, to the
 * subclass's abstract createQueryWork. The setters inject the shared settings; subclasses read the
 * protected ones when they build their work.
 */
package gov.va.med.cds.persistence;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.hibernate.ModelAssemblerInterface;
import gov.va.med.cds.persistence.hibernate.QueryParameterTransformerInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Creates one query work per configured association, each on a session of its own that the work
 * closes when it is released. Subclasses choose the kind of work.
 */
public abstract class AbstractQueryStrategy implements QueryStrategyInterface {

	/**
	 * Must be set before createQueryWork runs. Each entry yields one work, so an empty list gives
	 * an empty result.
	 */
	private List<QueryAssociationInterface> queryAssociations;
	private ModelAssemblerInterface modelAssembler;
	protected Map<String, QueryParameterTransformerInterface> parameterTransformerMap;
	protected String applicationName;
	protected Map<String, String> templateTimeoutMap;

	@Override
	public List<QueryWorkInterface> createQueryWork(SessionFactory sessionFactory, EntryFilterInterface entryFilter,
			List<String> personIdentifiers, Class<?> pointInTimeUserType, String siteId,
			JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller) {
		List<QueryWorkInterface> queryWork = new ArrayList<QueryWorkInterface>();
		// The works come back in the associations' order. For example, three associations give
		// three works on three separate sessions.
		for (QueryAssociationInterface queryAssociation : queryAssociations) {
			queryWork.add(createQueryWork(sessionFactory.openSession(), queryAssociation, entryFilter,
					personIdentifiers, pointInTimeUserType, siteId, marshallerUnmarshaller));
		}
		return queryWork;
	}

	/**
	 * @return the work that runs the association's query on the given session
	 */
	protected abstract QueryWorkInterface createQueryWork(Session session, QueryAssociationInterface queryAssociation,
			EntryFilterInterface entryFilter, List<String> personIdentifiers, Class<?> pointInTimeUserType,
			String siteId, JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller);

	/**
	 * Returns the injected assembler, or null if setModelAssembler was never called.
	 */
	@Override
	public ModelAssemblerInterface getModelAssembler() {
		return modelAssembler;
	}

	public void setModelAssembler(ModelAssemblerInterface modelAssembler) {
		this.modelAssembler = modelAssembler;
	}

	public void setQueryAssociations(List<QueryAssociationInterface> queryAssociations) {
		this.queryAssociations = queryAssociations;
	}

	public void setParameterTransformerMap(Map<String, QueryParameterTransformerInterface> parameterTransformerMap) {
		this.parameterTransformerMap = parameterTransformerMap;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setTemplateTimeoutMap(Map<String, String> templateTimeoutMap) {
		this.templateTimeoutMap = templateTimeoutMap;
	}
}

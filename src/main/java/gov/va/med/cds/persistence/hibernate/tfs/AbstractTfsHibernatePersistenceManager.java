package gov.va.med.cds.persistence.hibernate.tfs;

import gov.va.med.cds.clinicaldata.DomainEntryPointWrapper;
import gov.va.med.cds.clinicaldata.VhimVersionWrapper;
import gov.va.med.cds.persistence.hibernate.AbstractSingleSessionFactoryHibernatePersistenceManager;

import java.util.ArrayList;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Base of the Hibernate persistences of the template and filter caches: finds the stored VHIM
 * versions and domain entry points that metadata names, or stores new ones, so that metadata
 * refers to one row per version and entry point.
 */
public abstract class AbstractTfsHibernatePersistenceManager extends
		AbstractSingleSessionFactoryHibernatePersistenceManager {

	/**
	 * Replaces each wrapper in the set with its stored row, storing the ones not found.
	 */
	protected void persistifyVhimVersions(Session aSession, Set<VhimVersionWrapper> vhimVersionWrappers) {
		// This iterates over a copy because the loop replaces members of the set, and changing the
		// set while iterating it directly would throw ConcurrentModificationException.
		for (VhimVersionWrapper wrapper : new ArrayList<VhimVersionWrapper>(vhimVersionWrappers)) {
			VhimVersionWrapper stored = (VhimVersionWrapper) aSession.createCriteria(VhimVersionWrapper.class)
					.add(Restrictions.eq("vhimVersion", wrapper.getVhimVersion())).uniqueResult();
			if (stored == null) {
				// An unknown version is saved, and the wrapper itself stays in the set.
				aSession.save(wrapper);
			} else {
				// Remove comes before add because Set.add keeps an existing equal member, so
				// adding first could leave the unsaved wrapper in place.
				vhimVersionWrappers.remove(wrapper);
				vhimVersionWrappers.add(stored);
			}
		}
	}

	/**
	 * Replaces each wrapper in the set with its stored row, storing the ones not found.
	 */
	protected void persistifyDomainEntryPoints(Session aSession, Set<DomainEntryPointWrapper> domainEntryPointWrappers) {
		for (DomainEntryPointWrapper wrapper : new ArrayList<DomainEntryPointWrapper>(domainEntryPointWrappers)) {
			// The entry is always removed and re-added, even when the stored row is the wrapper
			// itself.
			DomainEntryPointWrapper stored = persistifyDomainEntryPoint(aSession, wrapper);
			domainEntryPointWrappers.remove(wrapper);
			domainEntryPointWrappers.add(stored);
		}
	}

	/**
	 * @return the stored row of the wrapper's entry point; the wrapper itself, now stored, when
	 *         there was none
	 */
	protected DomainEntryPointWrapper persistifyDomainEntryPoint(Session aSession,
			DomainEntryPointWrapper domainEntryPointWrapper) {
		// The lookup matches the entry point value, and more than one match throws.
		DomainEntryPointWrapper stored = (DomainEntryPointWrapper) aSession
				.createCriteria(DomainEntryPointWrapper.class)
				.add(Restrictions.eq("domainEntryPoint", domainEntryPointWrapper.getDomainEntryPoint())).uniqueResult();
		if (stored == null) {
			aSession.save(domainEntryPointWrapper);
			stored = domainEntryPointWrapper;
		}
		return stored;
	}
}

package gov.va.med.cds.persistence;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.EntryFilterInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Chooses among the configured persistence managers by their own rules: the HDR read managers,
 * the site managers that the site factory made at start, and the write managers.
 */
public class PersistenceLocator implements PersistenceLocatorInterface {

	/**
	 * The read list starts empty and is only added to. Managers from setReadPersistenceManagers
	 * and setSitePersistenceManagers therefore accumulate, in whatever order the setters run.
	 */
	private List<ReadPersistenceManagerInterface> readPersistenceManagers = new ArrayList<ReadPersistenceManagerInterface>();
	private List<WritePersistenceManagerInterface> writePersistenceManagers = new ArrayList<WritePersistenceManagerInterface>();

	/**
	 * @return the first write manager that accepts the entry point
	 * @throws PersistenceException when none does
	 */
	@Override
	public WritePersistenceManagerInterface getWritePersistenceManager(DomainEntryPoint domainEntryPoint)
			throws PersistenceException {
		// List order decides: the first manager that accepts the entry point wins, even if a later
		// one would also accept it.
		for (WritePersistenceManagerInterface writePersistenceManager : writePersistenceManagers) {
			if (writePersistenceManager.isApplicable(domainEntryPoint)) {
				return writePersistenceManager;
			}
		}
		throw new PersistenceException(ErrorCodeEnum.OPERATION_NOT_SUPPORTED, "write of " + domainEntryPoint);
	}

	/**
	 * @return the read managers that take part in this read, possibly none
	 */
	@Override
	public List<ReadPersistenceManagerInterface> getReadPersistenceManagers(EntryFilterInterface entryFilter,
			List<PersonIdentifierInterface> personIdentifiers) {
		List<ReadPersistenceManagerInterface> applicable = new ArrayList<ReadPersistenceManagerInterface>();
		// Every applicable manager is returned, in the order it was added.
		for (ReadPersistenceManagerInterface readPersistenceManager : readPersistenceManagers) {
			if (readPersistenceManager.isApplicable(entryFilter, personIdentifiers)) {
				applicable.add(readPersistenceManager);
			}
		}
		return applicable;
	}

	public void setReadPersistenceManagers(List<ReadPersistenceManagerInterface> readPersistenceManagers) {
		// Appends rather than replaces; calling it twice lists the same managers twice.
		this.readPersistenceManagers.addAll(readPersistenceManagers);
	}

	/**
	 * Adds the read managers among the given ones, e.g. those the site factory made.
	 */
	public void setSitePersistenceManagers(Collection<PersistenceManagerInterface> sitePersistenceManagers) {
		for (PersistenceManagerInterface persistenceManager : sitePersistenceManagers) {
			if (persistenceManager instanceof ReadPersistenceManagerInterface) {
				readPersistenceManagers.add((ReadPersistenceManagerInterface) persistenceManager);
			}
		}
	}

	public void setWritePersistenceManagers(List<WritePersistenceManagerInterface> writePersistenceManagers) {
		// Replaces the list and keeps the given instance.
		this.writePersistenceManagers = writePersistenceManagers;
	}
}

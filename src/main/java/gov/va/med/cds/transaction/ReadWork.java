package gov.va.med.cds.transaction;

import commonj.work.Work;

import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.exceptionframework.ExceptionHandler;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.ReadPersistenceManagerInterface;

import java.util.List;

import org.dom4j.Document;

/**
 * Reads one entry filter through one read persistence manager, on a work manager thread. A failed
 * read leaves the error document of its exception as the result and marks the work a complete
 * failure, so every finished ReadWork has a result document.
 */
public class ReadWork implements Work {

	private final ReadPersistenceManagerInterface readPersistenceManager;
	private final EntryFilterInterface entryFilter;
	private final List<PersonIdentifierInterface> personIdentifiers;
	/**
	 * Set only by run(); null before it.
	 */
	private Document result;
	private boolean completeFailure = false;

	public ReadWork(ReadPersistenceManagerInterface readPersistenceManager, EntryFilterInterface entryFilter,
			List<PersonIdentifierInterface> personIdentifiers) {
		this.readPersistenceManager = readPersistenceManager;
		this.entryFilter = entryFilter;
		this.personIdentifiers = personIdentifiers;
	}

	/**
	 * The application name is the one the filter's template is configured with.
	 */
	@Override
	public void run() {
		// Declared outside the try so the error path can log it; still null if the helper lookup
		// itself failed.
		String applicationName = null;
		try {
			applicationName = ExceptionHandler.getTemplateHelper().getApplicationName(entryFilter.getTemplateId());
			result = readPersistenceManager.performReadOnClinicalData(entryFilter, personIdentifiers, applicationName);
		} catch (Exception e) {
			// Marks the failure before the error document is built, so the flag is set even if
			// handling throws.
			completeFailure = true;
			result = ExceptionHandler.handleException(e, entryFilter.getTemplateId(), entryFilter.getRequestId(),
					applicationName);
		}
	}

	public boolean isCompleteFailure() {
		return completeFailure;
	}

	public Document getResult() {
		return result;
	}

	@Override
	public boolean isDaemon() {
		// False marks short-lived work that the work manager may run on a pooled thread.
		return false;
	}

	@Override
	public void release() {
	}
}

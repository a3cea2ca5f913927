/*
 * Runs a ReadWork through the read work manager from cdsContext.xml against a read persistence
 * manager that has no query strategy for the template and entry point. The failure does not stop
 * the wait. It is kept on the finished work as a complete-failure flag and an error document.
 */
package gov.va.med.cds.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import commonj.work.WorkItem;

import gov.va.med.cds.common.person.correlation.PersonIdentifier;
import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.persistence.PersistenceLocatorInterface;
import gov.va.med.cds.persistence.ReadPersistenceManagerInterface;
import gov.va.med.cds.request.vista.write.CdsWriteData;

import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class ReadWorkTest {

	@Resource
	private PersistenceLocatorInterface persistenceLocator;

	@Resource
	private WorkManagerInterface readWorkManager;

	@Test
	public void failedReadLeavesAnErrorDocumentAndMarksCompleteFailure() throws Exception {
		// One patient, identity 7 at facility 500.
		PersonIdentifier patient = new PersonIdentifier();
		patient.setAssigningFacility("500");
		patient.setIdentity("7");
		List<PersonIdentifierInterface> patients = Collections.<PersonIdentifierInterface> singletonList(patient);
		// No site has a query strategy for this template, so the site read fails.
		CdsWriteData filter = new CdsWriteData(DocumentHelper.createElement("record"), "CdsResponse400", "R7",
				"ClinicalReminder", patients);
		// The locator chooses the read managers for this filter and patient list; the first one is
		// used.
		ReadPersistenceManagerInterface site = persistenceLocator.getReadPersistenceManagers(filter, patients).get(0);

		// The single-argument waitForAll is expected to return true once the item has finished.
		WorkItem item = readWorkManager.schedule(new ReadWork(site, filter, patients));
		assertTrue(readWorkManager.waitForAll(Collections.singletonList(item)));

		// The work item's result is the ReadWork object itself, which carries the outcome.
		ReadWork done = (ReadWork) item.getResult();
		assertTrue(done.isCompleteFailure());
		// The error document keeps the request id R7 and names the template and entry point in its
		// display message.
		Document error = done.getResult();
		assertEquals("R7", error.valueOf("/*/requestId"));
		assertEquals("READ_QUERY_STRATEGY_NULL_FAILURE", error.valueOf("/*/errorSection/errors/error/errorCode"));
		assertEquals("No query strategy for template CdsResponse400 and domain entry point ClinicalReminder",
				error.valueOf("/*/errorSection/errors/error/displayMessage"));
	}
}

/*
 * Checks how the persistence locator picks managers. Reads go to the managers chosen by the
 * patients' assigning facilities and the domain entry point, and writes go to the manager whose
 * rules accept the entry point. The read test uses the locator wired from the Spring context and
 * compares sorted manager identifiers. The write test builds its own locator with two rule-guarded
 * managers, then uses the wired locator to show that an unserved entry point fails with
 * OPERATION_NOT_SUPPORTED.
 */
package gov.va.med.cds.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.common.person.correlation.PersonIdentifier;
import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.persistence.hibernate.WriteableHibernatePersistenceManager;
import gov.va.med.cds.request.vista.write.CdsWriteData;
import gov.va.med.cds.rules.BooleanRuleInterface;
import gov.va.med.cds.rules.DomainEntryPointRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class PersistenceLocatorTest {

	/**
	 * The locator configured in cdsContext.xml. The read test and the failing write lookup both
	 * use it.
	 */
	@Resource
	private PersistenceLocatorInterface persistenceLocator;

	@Test
	public void readsGoToTheSitesOfThePatientThatServeTheEntryPoint() {
		// One patient at facility 500 yields only that site's read manager for clinical reminders.
		assertEquals(Arrays.asList("VISTA-R-500"), readManagers("ClinicalReminder", patient("500", "7")));
		// Two patients at different facilities yield one manager per facility. The order of the
		// patients doesn't matter, because readManagers sorts the identifiers.
		assertEquals(Arrays.asList("VISTA-R-500", "VISTA-R-640"),
				readManagers("LabTestPromise", patient("640", "9"), patient("500", "7")));
		// An assigning facility that has no configured manager yields an empty list, not an
		// exception.
		assertEquals(Collections.emptyList(), readManagers("ClinicalReminder", patient("999", "7")));
		// The facility is known, but no read manager is returned for the census entry point, so
		// this list is empty too.
		assertEquals(Collections.emptyList(), readManagers("CensusSurveyResponse", patient("500", "7")));
	}

	@Test
	public void writeGoesToTheManagerWhoseRulesAcceptTheEntryPoint() {
		WriteableHibernatePersistenceManager labs = writeManager(DomainEntryPoint.LabTestPromise);
		WriteableHibernatePersistenceManager census = writeManager(DomainEntryPoint.CensusSurveyResponse);
		// This is a fresh locator with labs listed before census. The census lookup still gets the
		// census manager, so the choice rests on each manager's rules and not on list order.
		PersistenceLocator locator = new PersistenceLocator();
		locator.setWritePersistenceManagers(Arrays.<WritePersistenceManagerInterface> asList(labs, census));

		assertSame(census, locator.getWritePersistenceManager(DomainEntryPoint.CensusSurveyResponse));
		assertSame(labs, locator.getWritePersistenceManager(DomainEntryPoint.LabTestPromise));
		try {
			// This lookup uses the wired locator, whose write managers are expected to reject
			// ClinicalReminder.
			persistenceLocator.getWritePersistenceManager(DomainEntryPoint.ClinicalReminder);
			fail("no write manager serves ClinicalReminder");
		} catch (PersistenceException e) {
			assertEquals(ErrorCodeEnum.OPERATION_NOT_SUPPORTED, e.getErrorCode());
		}
	}

	/**
	 * The write-data object serves only as the filter argument and carries the entry point name
	 * and the patients. Sorting the identifiers makes the comparison independent of the order the
	 * locator returns.
	 */
	private List<String> readManagers(String domainEntryPoint, PersonIdentifierInterface... patients) {
		CdsWriteData filter = new CdsWriteData(DocumentHelper.createElement("record"), "T1", "R1", domainEntryPoint,
				Arrays.asList(patients));
		List<String> identifiers = new ArrayList<String>();
		for (ReadPersistenceManagerInterface manager : persistenceLocator.getReadPersistenceManagers(filter,
				Arrays.asList(patients))) {
			identifiers.add(manager.getManagerIdentifier());
		}
		Collections.sort(identifiers);
		return identifiers;
	}

	/**
	 * Builds an identifier under authority USVHA. The facility is what drives the read routing
	 * checked above.
	 */
	static PersonIdentifierInterface patient(String facility, String identity) {
		PersonIdentifier patient = new PersonIdentifier();
		patient.setAssigningAuthority("USVHA");
		patient.setAssigningFacility(facility);
		patient.setIdentity(identity);
		return patient;
	}

	/**
	 * Builds a manager whose only rule matches the entry point's name, so it accepts just that
	 * entry point. The write asserts compare by identity with assertSame, so no further setup is
	 * needed.
	 */
	private static WriteableHibernatePersistenceManager writeManager(DomainEntryPoint domainEntryPoint) {
		DomainEntryPointRule rule = new DomainEntryPointRule();
		rule.setEntryPoint(domainEntryPoint.getName());
		WriteableHibernatePersistenceManager manager = new WriteableHibernatePersistenceManager();
		manager.setRules(Collections.<BooleanRuleInterface> singletonList(rule));
		return manager;
	}
}

/*
 * Read access to a parsed filter request: its XML, IDs, per-query entry filters, requested and
 * excluded patient identifiers and patient-centric flag, plus a SAML token string that callers set
 * and read back.
 */
package gov.va.med.cds.filter;

import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public interface CdsFilterInterface
{

	String getFilterXml();

	String getFilterId();

	String getUniqueIdentifier();

	List<EntryFilterInterface> getEntryPointFilters();
	/**
	 * Looks up one entry filter by query name; CdsFilter returns null for an unknown name.
	 */
	EntryFilterInterface getEntryFilter(String queryName);

	String getVhimVersion();

	Set<String> getDomainEntryPoints();

	List<PersonIdentifierInterface> getPersonIdentifiers();

	List<Element> getResolvedIdentifiers();
	
	List<Element> getExcludedIdentifiers();
	Element getNationalId();

	/**
	 * @return the edipi
	 */
	Element getEdipi();

	boolean isPatientCentricFilter();

	/**
	 * @param samlTokenAsString the samlTokenAsString to set
	 */
	void setSamlTokenAsString(String samlTokenAsString);

	/**
	 * @return the samlTokenAsString
	 */
	String getSamlTokenAsString();
}

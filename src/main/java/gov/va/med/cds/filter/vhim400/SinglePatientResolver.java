/*
 * Expands a filter document in place by resolving its national identifier into the patient's other
 * identifiers. With exactly one NationalId under patients, the id is paired with the fixed
 * facility and authority and sent to the injected correlation service. The answer is then filtered
 * through any excludeIdentifiers entries, and each remaining identifier is appended to patients as
 * a resolvedIdentifiers element. With no NationalId, the document passes through unchanged if it
 * already carries EDIPI or resolvedIdentifiers children. Having no ids, or several NationalIds,
 * raises a FilterPatientResolverException.
 */
package gov.va.med.cds.filter.vhim400;

import gov.va.med.cds.common.person.correlation.PersonIdentifier;
import gov.va.med.cds.common.person.correlation.PersonIdentifierCorrelationServiceInterface;
import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.CdsFilter;
import gov.va.med.cds.filter.FilterPatientResolverException;
import gov.va.med.cds.filter.FilterPatientResolverInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class SinglePatientResolver implements FilterPatientResolverInterface {
	private static Log logger = LogFactory.getLog(SinglePatientResolver.class);
    /**
     * Fixed facility and authority given to every national id before it is sent for correlation;
     * the filter supplies only the identity text.
     */
    private static String NATIONAL_IDENTIFIER_ASSIGNING_FACILITY = "200M";
    private static String NATIONAL_IDENTIFIER_ASSIGNING_AUTHORITY = "USVHA";
    private static String HEALTH_ADAPTER_SINGLE_PATIENT_ALL_DATA_FILTER = "HEALTH_ADAPTER_SINGLE_PATIENT_ALL_DATA_FILTER";
    private static String PATIENTS_TAG = "patients";
    private static String NATIONAL_ID_TAG = "NationalId";
    private static String RESOLVED_IDENTIFIERS_TAG = "resolvedIdentifiers";
    private static String EXCLUDE_IDENTIFIERS_TAG = "excludeIdentifiers";
    private static String ASSIGNING_AUTHORITY_TAG = "assigningAuthority";
    private static String ASSIGNING_FACILITY_TAG = "assigningFacility";
    private static String IDENTITY_TAG = "identity";
    
    /**
     * Injected through the setter; if it is left null, the single-NationalId path fails with
     * PATIENT_ID_CORRELATION_SERVICE_NULL.
     */
    private PersonIdentifierCorrelationServiceInterface patientIdentifierCorrelationService;
    



	/* (non-Javadoc)
	 * @see gov.va.med.cds.filter.FilterPatientResolverInterface#resolveIdentifiersInFilter(java.lang.String, org.dom4j.Document)
	 */
	public Document resolveIdentifiersInFilter(String filterId, Document filterRequestDocument) {
		if (filterRequestDocument == null)
		    throw new FilterPatientResolverException(ErrorCodeEnum.FILTER_PARSER_DOM_EXCEPTION);
		
		Element rootElement = filterRequestDocument.getRootElement();

		// get the patients element and its NationalId elements
		Element patients = rootElement.element(PATIENTS_TAG);
		// Without a patients element there is nowhere to look for ids, so the request is treated
		// as having none.
		if (patients == null)
			throw new FilterPatientResolverException(ErrorCodeEnum.NO_PATIENT_IDS_REQUESTED);
		
		// elements(name) returns only direct children of patients, so a NationalId nested deeper
		// is not counted.
		List identifierList = patients.elements(NATIONAL_ID_TAG);

		Collection<PersonIdentifierInterface> correspondingIdentifiers;
        int numIds = identifierList.size();
        if (logger.isDebugEnabled()) {
        	logger.debug("Number of national ids in filter: " + numIds);
        }
        // Resolution, exclusion and appending all work on the one collection returned by the
        // service, so it shrinks before anything is written.
        if (numIds == 1) {
        	// perform patient identification service call ...
        	correspondingIdentifiers = resolveNationalIdentifier((Element)identifierList.get(0));
            // remove any identifiers from correspondingIdentifiers that are in excludeIdentifiers
        	excludeIdentifiers(patients,correspondingIdentifiers);
        	// Runs after exclusion so excluded identifiers never reach the document; the new
        	// elements go into the existing patients element beside any already there.
        	addResolvedIdentifiers(patients,correspondingIdentifiers);
        	if (logger.isDebugEnabled())
        		logger.debug("Final set of resolved identifiers after exclusions:\n" + correspondingIdentifiers);
        } else if (numIds == 0) {
        	// This filter may be using EDIPI instead of national id
        	identifierList = patients.elements(CdsFilter.EDIPI_ID_TAG);
            if (identifierList != null && identifierList.size() > 0) {
            	if (logger.isDebugEnabled())
            		logger.debug("Filter has EDIPI - not national id - returning original filter w/o calling IDM service.");
            }
            else {
                // This filter may have resolved identifiers
                identifierList = patients.elements(RESOLVED_IDENTIFIERS_TAG);
                if (identifierList.size() > 0) {
                	if (logger.isDebugEnabled())
                		logger.debug("Filter has resolved identifiers - not national id - returning original filter w/o calling IDM service.");
                }
                else {
                	throw new FilterPatientResolverException(ErrorCodeEnum.NO_PATIENT_IDS_REQUESTED);
                }
            }
        } else {
			// Two or more NationalIds are rejected, and the full filter XML is passed along for
			// the error detail.
			throw new FilterPatientResolverException(ErrorCodeEnum.MULTIPLE_NATIONAL_IDS_IN_FILTER,filterRequestDocument.asXML());
        }

        if (logger.isDebugEnabled()) {
        	logger.debug("resolveIdentifiersInFilter returning modified filter below:\n" + filterRequestDocument.asXML());
        }

        return filterRequestDocument;
	}

	private Collection<PersonIdentifierInterface> resolveNationalIdentifier(Element nationalIdElement) {
        // Surrounding whitespace is trimmed, so ' 123 ' is sent as '123'.
        String nationalId = nationalIdElement.getTextTrim();
        return getCorrespondingIdentifiers(nationalId);
	}
	
	/**
	 * Returns the service's collection itself, which callers then modify; a null or empty answer
	 * becomes NO_PATIENT_IDS_RESOLVED, so callers can count on at least one identifier.
	 */
	private Collection<PersonIdentifierInterface> getCorrespondingIdentifiers(String nationalId) {
        Collection<PersonIdentifierInterface> correspondingIdentifiers = null;
		// Build the unresolved national identifier using the default facility and authority
		PersonIdentifierInterface unResolvedPersonIdentifier = new PersonIdentifier();
		unResolvedPersonIdentifier.setIdentity(nationalId);
		unResolvedPersonIdentifier.setAssigningFacility(NATIONAL_IDENTIFIER_ASSIGNING_FACILITY);
		unResolvedPersonIdentifier.setAssigningAuthority(NATIONAL_IDENTIFIER_ASSIGNING_AUTHORITY);
		if (patientIdentifierCorrelationService == null)
			throw new FilterPatientResolverException(ErrorCodeEnum.PATIENT_ID_CORRELATION_SERVICE_NULL);
		correspondingIdentifiers = patientIdentifierCorrelationService.obtainPersonIdentifiers(unResolvedPersonIdentifier);
		if (logger.isDebugEnabled()) {
			logger.debug("National id '" + nationalId + "' resolved to following identifiers:\n" + correspondingIdentifiers);
		}
        if ((correspondingIdentifiers == null) || (correspondingIdentifiers.isEmpty())) {
        	throw new FilterPatientResolverException(ErrorCodeEnum.NO_PATIENT_IDS_RESOLVED);
        }
        
        return correspondingIdentifiers;
	}


	

	/**
	 * Reads each excludeIdentifiers child of patients and removes matching entries from the
	 * collection in place. An entry with an identity excludes that exact identifier; an entry
	 * without one excludes every resolved identifier with the same authority and, when a facility
	 * is given, the same facility. For example, with resolved USVHA/500/123 and USVHA/600/456, an
	 * entry with authority USVHA and facility 500 leaves only USVHA/600/456; leaving out the
	 * facility would remove both.
	 */
	@SuppressWarnings("unchecked")
	private void excludeIdentifiers(Element patients, Collection<PersonIdentifierInterface> correspondingIdentifiers) {
		// Matches are collected first and removed after the loop, because removing from
		// correspondingIdentifiers while the inner loop iterates it would disturb that iteration.
		Collection<PersonIdentifierInterface> identifiersToExclude = new ArrayList<PersonIdentifierInterface>();
		List excludeIdentifiers = patients.elements(EXCLUDE_IDENTIFIERS_TAG);
		for (Object excludeIdentifierObject : excludeIdentifiers) {
			Element excludeIdentifierElement = (Element) excludeIdentifierObject;
			String assigningAuthority = excludeIdentifierElement.element(ASSIGNING_AUTHORITY_TAG).getTextTrim();
			Element facilityElement = excludeIdentifierElement.element(ASSIGNING_FACILITY_TAG);
			// A null facility means the entry puts no facility limit on the authority-only match.
			String assigningFacility = null;
			if (facilityElement != null) 
				assigningFacility = facilityElement.getTextTrim();
			Element identityElement = excludeIdentifierElement.element(IDENTITY_TAG);
			if (identityElement != null) {
				// identity specified - add to list of identifiers to exclude
				String identity = identityElement.getTextTrim();
				// Built from the filter's values, so it is removed only if PersonIdentifier's
				// equals treats it as equal to a resolved entry; its facility is null when the
				// facility element is absent.
				PersonIdentifierInterface excludePersonIdentifier = new PersonIdentifier();
				excludePersonIdentifier.setAssigningAuthority(assigningAuthority);
				excludePersonIdentifier.setAssigningFacility(assigningFacility);
				excludePersonIdentifier.setIdentity(identity);
				identifiersToExclude.add(excludePersonIdentifier);
			}
			else {
				// identity NOT specified - need to exclude identifiers from correspondingIdentifiers collection
				// that match AA/F criteria
				for (PersonIdentifierInterface pi : correspondingIdentifiers) {
					if (pi.getAssigningAuthority().equals(assigningAuthority)) {
						// The facility is compared from the filter side, so a resolved identifier
						// with a null facility does not match a given facility.
						if ((assigningFacility == null) || (assigningFacility.equals(pi.getAssigningFacility()))) {
							identifiersToExclude.add(pi);
						}
					}
				}
			}
		}
		if (logger.isDebugEnabled())
			logger.debug("Following identifiers are being excluded from resolved identifier list:\n"+ identifiersToExclude);
		// removeAll compares with equals, so an identity entry that matches no resolved identifier
		// has no effect.
		correspondingIdentifiers.removeAll(identifiersToExclude);
		// Excluding every resolved identifier counts as an error, not an empty result.
		if (correspondingIdentifiers.isEmpty())
			throw new FilterPatientResolverException(ErrorCodeEnum.ALL_PATIENT_IDS_EXCLUDED);
	}

	/**
	 * Writes one resolvedIdentifiers element per identifier, with assigningAuthority,
	 * assigningFacility and identity children in that order, and wraps any failure during building
	 * in ERROR_ADDING_RESOLVEDIDENTIFIERS_TO_FILTER.
	 */
	private void addResolvedIdentifiers(Element patients, Collection<PersonIdentifierInterface> resolvedIdentifiers) {
		try {
			for (PersonIdentifierInterface pi : resolvedIdentifiers) {
				Element resolvedId = patients.addElement(RESOLVED_IDENTIFIERS_TAG);
				resolvedId.addElement(ASSIGNING_AUTHORITY_TAG).addText(pi.getAssigningAuthority());
				resolvedId.addElement(ASSIGNING_FACILITY_TAG).addText(pi.getAssigningFacility());
				resolvedId.addElement(IDENTITY_TAG).addText(pi.getIdentity());
			}
		}
		catch (Exception e) {
			throw new FilterPatientResolverException(ErrorCodeEnum.ERROR_ADDING_RESOLVEDIDENTIFIERS_TO_FILTER,e);
		}
	}

	public void setPatientIdentifierCorrelationService(PersonIdentifierCorrelationServiceInterface patientIdentifierCorrelationService) {
		this.patientIdentifierCorrelationService = patientIdentifierCorrelationService;
	}
}

/*
 * Parses a filter request document once, at construction, into per-query entry filters and copies
 * of the patient identifiers it names. initFilter runs in a fixed order: it generates an
 * identifier, serializes the document to XML, builds the entry filter map through the
 * EntryFilterFactory (rejecting a filter with no entry points or with repeated query names), then
 * copies the resolved and excluded identifiers out of the patients element. The queryable person
 * identifiers are built lazily on the first request and then cached. They come from the EdiPi
 * element when it has children, and from resolvedIdentifiers otherwise. Other getters read the
 * stored root element or the map directly.
 */
package gov.va.med.cds.filter;

import gov.va.med.cds.common.person.correlation.PersonIdentifier;
import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.request.ValidationException;
import gov.va.med.cds.uniqueidentifier.UniqueIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CdsFilter implements CdsFilterInterface
{
    protected final static String W3C_XML_SCHEMA_NS_URI = "http://www.w3.org/2001/XMLSchema";
    protected final static String CDS_FILTER_PATH = "classpath:gov/va/med/cds/filter/schema/Filter100.xsd";
    private String filterId = null;
    private String filterXml = null;
    private String uniqueIdentifier = null;
    private Element rootFilterElement = null;
    /**
     * Keyed by each entry filter's query name and filled once in setEntryPointFilterMap; keys are
     * unique because a repeated name throws before it is stored.
     */
    private Map<String,EntryFilterInterface> entryPointFilterMap = null;

    /**
     * Stays null until the first getPersonIdentifiers call fills it; later calls return this same
     * list.
     */
    private List<PersonIdentifierInterface> queryablePersonIdentifiers = null;
    /**
     * This list and resolvedIdentifiers hold detached copies built in setIdentifierElements at
     * construction; both stay empty when the filter has no patients element.
     */
    private List<Element> excludeIdentifiers = new ArrayList<Element>();
    private List<Element> resolvedIdentifiers = new ArrayList<Element>();
    /**
     * nationalId and edipi hold the first NationalId and EdiPi children of patients, or null when
     * absent; both are set at construction.
     */
    private Element nationalId = null;
    private Element edipi = null;

    private static String HEALTH_ADAPTER_SINGLE_PATIENT_ALL_DATA_FILTER = "HEALTH_ADAPTER_SINGLE_PATIENT_ALL_DATA_FILTER";
    /**
     * Name of the patients child that holds the EDIPI; whether it has child elements decides which
     * branch getPersonIdentifiers takes.
     */
    public static String EDIPI_ID_TAG="EdiPi";
    private EntryFilterFactory entryFilterFactory=null;
    private String samlTokenAsString;

    @Override
    public void setSamlTokenAsString(String samlTokenAsString) {
        this.samlTokenAsString = samlTokenAsString;
    }

    @Override
    public String getSamlTokenAsString() {
        return samlTokenAsString;
    }

    /*
     * Use this constructor if a filter ID is not present
     * or if the filter ID is unknown
     */
    CdsFilter (Document filterDocument, String templateId, String requestId)
    {
        // No factory is given, so the entry filters are built by a plain EntryFilterFactory.
        this.setEntryFilterFactory(new EntryFilterFactory());
        initFilter(filterDocument,templateId,requestId);
    }
    
    /**
     * @return the edipi
     */
    @Override
    public Element getEdipi()
    {
        return edipi;
    }

    /**
     * Uses the caller's factory for entry filters, set before initFilter because
     * setEntryPointFilterMap calls it; getFilterId still returns the text of the document's own
     * filterId element.
     */
    CdsFilter (String filterId, Document filterDocument, String templateId, String requestId, 
                EntryFilterFactory entryFilterFactory)
    {
        this.setEntryFilterFactory(entryFilterFactory);
        initFilter(filterDocument,templateId,requestId);
    }

    /**
     * Order matters: filterXml must exist before the map is built so validation errors can carry
     * it, and setIdentifierElements reads rootFilterElement, which setEntryPointFilterMap assigns.
     */
    void initFilter(Document filterDocument,String templateId, String requestId)
    {
        setUniqueIdentifier();
        this.filterXml = filterDocument.asXML();
        setEntryPointFilterMap(filterDocument,templateId,requestId);
        setIdentifierElements();
    }
    //
    // Get a unique identifier for this filter.
    private void setUniqueIdentifier()
    {
        // Generated once per instance, so each constructed filter keeps its own value for its
        // whole lifetime.
        uniqueIdentifier = (new UniqueIdentifier()).getValue();
    }

    @Override
    public String getUniqueIdentifier()
    {
        return uniqueIdentifier;
    }
    //
    //************************* Validation ******************************
    /*
     * Reads the filter ID and builds the entry point filter map,
     * rejecting filters without entry points or with duplicate query names.
     */
    private void setEntryPointFilterMap(Document filterRequestDocument, String templateId, String requestId)
    {
        this.rootFilterElement = filterRequestDocument.getRootElement();
        // The stored filter ID is the text of the document's filterId element, trimmed of
        // surrounding whitespace.
        this.filterId = rootFilterElement.element("filterId").getTextTrim();
        List<Element> entryPointFilterElements = rootFilterElement.elements("entryPointFilter");
        // A filter with no entryPointFilter children is rejected, with the serialized filter XML
        // attached to the error.
        if(entryPointFilterElements.size() <= 0)
        {
            throw new ValidationException(ErrorCodeEnum.NO_ENTRYPOINTS_IN_FILTER, this.filterXml);
        }

//        Initialize entryPointFilterMap with entry filters
        this.entryPointFilterMap = new HashMap<String, EntryFilterInterface>();
        for(Element entryFilter : entryPointFilterElements)
        {
            EntryFilterInterface entryFilterInterface = this.entryFilterFactory.createEntryFilter(this.filterId, templateId, entryFilter, requestId);
            String queryName = entryFilterInterface.getQueryName();
            // Query names must be distinct: with entry points named q1, q2, q1, the third throws,
            // so construction fails.
            if(this.entryPointFilterMap.containsKey(queryName))
            {
                throw new ValidationException(ErrorCodeEnum.ERROR_MARSHALLING_FILTER_XML, this.filterXml, "Entry filter " + queryName + " already exists.");
            }
            this.entryPointFilterMap.put(queryName, entryFilterInterface);
        }
    }

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.CdsFilterInterface#getEntryFilter(java.lang.String)
	 */
    @Override
    public EntryFilterInterface getEntryFilter(String queryName)
    {
        return entryPointFilterMap.get(queryName);
    }
    
    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.CdsFilterInterface#getEntryPointFilters()
	 */
    @Override
    public List<EntryFilterInterface> getEntryPointFilters()
    {
        // Returns a new list on each call, so callers may change it without touching the map; its
        // order follows HashMap iteration, not document order.
        List<EntryFilterInterface> entryFilters = new ArrayList<EntryFilterInterface>();
        entryFilters.addAll(this.entryPointFilterMap.values());
        return entryFilters;
    }

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.CdsFilterInterface#getFilterXml()
	 */
    @Override
    public String getFilterXml()
    {
        return filterXml;
    }

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.CdsFilterInterface#getFilterId()
	 */
    @Override
    public String getFilterId()
    {
        return this.filterId;
    }

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.CdsFilterInterface#getPersonIdentifiers()
	 */
    @Override
    public List<PersonIdentifierInterface> getPersonIdentifiers()
    {
        // Computed on the first call only; a successful build is cached and returned unchanged
        // afterwards.
        if(this.queryablePersonIdentifiers == null)
        {
            Element patientsElement = rootFilterElement.element("patients");
            if(patientsElement == null)
            {
                throw new ValidationException(ErrorCodeEnum.NO_PATIENT_IDS_REQUESTED);
            }
            
            Element ediPiElement = patientsElement.element(EDIPI_ID_TAG);
            // An EdiPi element with child elements takes priority: the result then holds just that
            // identifier and any resolvedIdentifiers are ignored; an absent or childless EdiPi
            // falls back to resolvedIdentifiers.
            if (ediPiElement != null && ediPiElement.elements().size() > 0)
            {
            	buildEdipiPersonIdentifiers(patientsElement);
            }else{
                
		        buildResolvedPersonIdentifiers(patientsElement);
            }
        }
        return queryablePersonIdentifiers;
    }

	private void buildResolvedPersonIdentifiers(Element patientsElement) {
		List<Element> identifierList = patientsElement.elements("resolvedIdentifiers");
        // dom4j's elements returns an empty list when nothing matches, so the size check is what
        // rejects a patients element without resolvedIdentifiers.
        if(identifierList == null || identifierList.size() == 0)
        {
            throw new ValidationException(ErrorCodeEnum.NO_PATIENT_IDS_REQUESTED);
        }
        this.queryablePersonIdentifiers = new ArrayList<PersonIdentifierInterface>();
        for(Element patientId : identifierList)
        {
            PersonIdentifierInterface patientIdentifier = new PersonIdentifier();
            patientIdentifier.setAssigningAuthority(patientId.element("assigningAuthority").getTextTrim());
            // Values are trimmed, so whitespace-only text counts as missing; each of the three
            // fields fails with its own error code.
            if(patientIdentifier.getAssigningAuthority() == null || patientIdentifier.getAssigningAuthority().isEmpty())
            {
                throw new ValidationException(ErrorCodeEnum.PATIENT_ID_MISSING_ASSIGNING_AUTHORITY);
            }

            patientIdentifier.setAssigningFacility(patientId.element("assigningFacility").getTextTrim());
            if(patientIdentifier.getAssigningFacility() == null || patientIdentifier.getAssigningFacility().isEmpty())
            {
                throw new ValidationException(ErrorCodeEnum.PATIENT_ID_MISSING_ASSIGNING_FACILITY);
            }

            patientIdentifier.setIdentity(patientId.element("identity").getTextTrim());
            if(patientIdentifier.getIdentity() == null || patientIdentifier.getIdentity().isEmpty())
            {
                throw new ValidationException(ErrorCodeEnum.PATIENT_ID_MISSING_IDENTITY);
            }
            this.queryablePersonIdentifiers.add(patientIdentifier);
        }
	}

	private void buildEdipiPersonIdentifiers(Element patientsElement) {
		// specialEdipiCase
				Element patientId = patientsElement.element(EDIPI_ID_TAG);
				if(patientId == null)
		        {
		            throw new ValidationException(ErrorCodeEnum.NO_EDIPI_REQUESTED);
		        }
		        // Only the first EdiPi element is read, so if all checks pass this list ends with
		        // exactly one identifier.
		        this.queryablePersonIdentifiers = new ArrayList<PersonIdentifierInterface>();

		            PersonIdentifierInterface patientIdentifier = new PersonIdentifier();
		            patientIdentifier.setAssigningAuthority(patientId.element("assigningAuthority").getTextTrim());
		            // Same checks as for resolved identifiers, but with EDIPI-specific error codes
		            // so the failing source can be told apart.
		            if(patientIdentifier.getAssigningAuthority() == null || patientIdentifier.getAssigningAuthority().isEmpty())
		            {
		                throw new ValidationException(ErrorCodeEnum.EDIPI_PATIENT_ID_MISSING_ASSIGNING_AUTHORITY);
		            }

		            patientIdentifier.setAssigningFacility(patientId.element("assigningFacility").getTextTrim());
		            if(patientIdentifier.getAssigningFacility() == null || patientIdentifier.getAssigningFacility().isEmpty())
		            {
		                throw new ValidationException(ErrorCodeEnum.EDIPI_PATIENT_ID_MISSING_ASSIGNING_FACILITY);
		            }

		            patientIdentifier.setIdentity(patientId.element("identity").getTextTrim());
		            if(patientIdentifier.getIdentity() == null || patientIdentifier.getIdentity().isEmpty())
		            {
		                throw new ValidationException(ErrorCodeEnum.EDIPI_PATIENT_ID_MISSING_IDENTITY);
		            }
		            this.queryablePersonIdentifiers.add(patientIdentifier);		
	}

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.CdsFilterInterface#getVhimVersion()
	 */
    @Override
    public String getVhimVersion()
    {
        // Null when the root element has no vhimVersion attribute.
        return rootFilterElement.attributeValue("vhimVersion");
    }

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.CdsFilterInterface#getDomainEntryPoints()
	 */
    @Override
    public Set<String> getDomainEntryPoints()
    {
        // A set, so entry filters sharing a domain entry point appear once: three query names
        // spread over two domains give two entries.
        Set<String> entryPoints = new HashSet<String>();
        for(EntryFilterInterface filter : this.getEntryPointFilters())
        {
            entryPoints.add(filter.getDomainEntryPoint());
        }
        return entryPoints;
    }
    
    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.CdsFilterInterface#getNationalId()
	 */
    @Override
    public Element getNationalId()
    {
        return nationalId;
    }

    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.CdsFilterInterface#getResolvedIdentifiers()
	 */
    @Override
    public List<Element> getResolvedIdentifiers()
    {
        return resolvedIdentifiers;
    }
    
    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.CdsFilterInterface#getExcludedIdentifiers()
	 */
    @Override
    public List<Element> getExcludedIdentifiers()
    {
        return excludeIdentifiers;
    }
    
    /**
     * initialize nationalId, edipi, resolvedIdentifiers and excludeIdentifiers
     * from the patients element of the filter
     */
    private void setIdentifierElements()
    {
        Element patient = rootFilterElement.element("patients");
        // Without a patients element, nationalId and edipi stay null and both lists stay empty;
        // unlike getPersonIdentifiers, no error is raised here.
        if (patient != null)
        {
            nationalId = patient.element("NationalId");
            edipi = patient.element(EDIPI_ID_TAG);
            List<Element> resolvedIdentifiers = patient.elements("resolvedIdentifiers");
            for (Element patientIdentifier : resolvedIdentifiers)
            {
                // Built with DocumentHelper.createElement, so each copy has no parent, and editing
                // it does not change the filter document.
                Element resolvedIdentifier = DocumentHelper.createElement("resultantIdentifiers");
                // elementText returns null for a missing child; the copy then holds empty text for
                // that field.
                resolvedIdentifier.addElement("identity").setText(StringUtils.defaultString(patientIdentifier.elementText("identity")));
                resolvedIdentifier.addElement("assigningAuthority").setText(StringUtils.defaultString(patientIdentifier.elementText("assigningAuthority")));
                resolvedIdentifier.addElement("assigningFacility").setText(StringUtils.defaultString(patientIdentifier.elementText("assigningFacility")));
                this.resolvedIdentifiers.add(resolvedIdentifier);
            }
            List<Element> excludedIdentifiers = patient.elements("excludeIdentifiers");
            for (Element excludeIdent : excludedIdentifiers)
            {
                // Unlike resolved copies, identity is added only when present, while
                // assigningAuthority and assigningFacility are always added, empty when missing:
                // an entry with only assigningAuthority X yields X plus an empty
                // assigningFacility.
                Element excludedIdentifier = DocumentHelper.createElement("requestedExcludedIdentifiers");
                String identity = excludeIdent.elementText("identity");
                if(identity != null)
                {
                    excludedIdentifier.addElement("identity").setText(identity);
                }
                excludedIdentifier.addElement("assigningAuthority").setText(StringUtils.defaultString(excludeIdent.elementText("assigningAuthority")));
                String assigningFacility = excludeIdent.elementText("assigningFacility");
                if(assigningFacility != null)
                {
                    excludedIdentifier.addElement("assigningFacility").setText(assigningFacility);
                }
                else
                {
                    excludedIdentifier.addElement("assigningFacility").setText("");
                }
                this.excludeIdentifiers.add(excludedIdentifier);
            }
        }
    }
    
    /* (non-Javadoc)
	 * @see gov.va.med.cds.filter.CdsFilterInterface#isPatientCentricFilter()
	 */
    @Override
    public boolean isPatientCentricFilter()
    {
        //default to true
        String isPatientCentricStr = rootFilterElement.element("entryPointFilter").attributeValue("isPatientCentric");
        if(isPatientCentricStr == null)
        {
            return true;
        }

        // Otherwise only text that Boolean.parseBoolean reads as true counts: "TRUE" gives true,
        // while "yes" or an empty value gives false; only the first entryPointFilter's attribute
        // is consulted.
        return (isPatientCentricStr != null && 
                isPatientCentricStr.length() > 0 &&
                Boolean.parseBoolean(isPatientCentricStr) == Boolean.TRUE);
    }
	/**
	 * @param entryFilterFactory the entryFilterFactory to set
	 */
	public void setEntryFilterFactory(EntryFilterFactory entryFilterFactory) 
	{
		// Affects only entry filters built afterwards; calling it after construction does not
		// rebuild the existing map.
		this.entryFilterFactory = entryFilterFactory;
	}
}

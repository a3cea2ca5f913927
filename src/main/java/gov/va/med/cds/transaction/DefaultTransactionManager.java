/*
 * Routes clinical data reads and writes to persistence managers. For reads, each entry filter fans
 * out: a ReadWork is scheduled on the work manager for every readable persistence manager, the
 * caller waits for all of them, and each result document is trimmed with the filter's xpath. It
 * throws only when every queued item failed and no assigning-facility errors were produced. For
 * writes, each domain entry point of the template gets its write persistence manager, which
 * receives one call per clinical record and yields one identifier element per call. VistA writes
 * load the shared CdsWriteInterface and run its create data through the same fan-out used for
 * reads.
 */
package gov.va.med.cds.transaction;

import commonj.work.WorkException;
import commonj.work.WorkItem;

import gov.va.med.cds.clinicaldata.DomainClinicalRecordElementHelperInterface;
import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.clinicaldata.Operation;
import gov.va.med.cds.common.person.correlation.PersonIdentifierInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exceptionframework.ExceptionHandler;
import gov.va.med.cds.filter.CdsFilterInterface;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.PersistenceException;
import gov.va.med.cds.persistence.PersistenceLocatorInterface;
import gov.va.med.cds.persistence.ReadException;
import gov.va.med.cds.persistence.ReadPersistenceManagerInterface;
import gov.va.med.cds.persistence.WritePersistenceManagerInterface;
import gov.va.med.cds.request.vista.write.CdsWriteInterface;
import gov.va.med.cds.template.TemplateHelperInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class DefaultTransactionManager implements TransactionManagerInterface,
        ValidNonVistaSitesMBeanInterface {
    /**
     * Supplies the read managers for each entry filter or record and the write manager for each
     * domain entry point.
     */
    protected PersistenceLocatorInterface persistenceLocator = null;
    /**
     * Schedules each ReadWork and blocks until the queued items finish.
     */
    protected WorkManagerInterface workManager = null;
    /**
     * Maps a template id to the domain entry points it writes. A template that is missing here is
     * rejected with WRITE_REQUEST_SIMPLE_INVALID_TEMPLATE_ID before any record is touched.
     */
    private Map<String, Set<DomainEntryPoint>> templateIdToDomainEntryPointListMap = null ; 
    /**
     * Assigning facilities accepted in addition to the configured sites. The MBean methods edit
     * this same list at run time, so it must be mutable.
     */
    private List<String> validNonVistaSites;
    private List<String> vistaCreateTemplateDomainEntryPointsList;
    /**
     * One shared writer instance, which performCUADVistAData loads for each entry point before its
     * create data is read.
     */
    private CdsWriteInterface cdsVistaWrite;
    private int createdRecordLimitIndex = 20;
    private TemplateHelperInterface templateHelper;
    /**
     * Keyed by domain entry point name, with a "defaultDomainOwner" entry used for any name that
     * has no helper of its own.
     */
    private Map<String, DomainClinicalRecordElementHelperInterface> domainClinicalRecordOwnerMap; 

	private Map<String, String> templateTimeoutMap = null;

	public void setTemplateTimeoutMap(Map<String, String> templateTimeoutMap) {
		this.templateTimeoutMap = templateTimeoutMap;
	}

	/**
	 * When every read fails, these paths are tried in this order to find a display message: a list
	 * of warnings, then a single warning, then errors.
	 */
	static private final String CDS_XPATH_OF_WARNING_MSG = "//errorSection/warnings/warning/displayMessage";
	static private final String CDS_XPATH_OF_WARNING_MSG_SINGLE = "//errorSection/warnings/displayMessage";
	static private final String CDS_XPATH_OF_ERROR_MSG = "//errorSection/errors/error/displayMessage";
	
	/**
	 * Passes null ids. The three-argument form takes template and request ids from each entry
	 * filter, not from its arguments.
	 */
	@Override
    public List<Document> performReadOnClinicalData(CdsFilterInterface filter) throws PersistenceException {
        return performReadOnClinicalData(null, null, filter);
    }
    /**
     * Worked example with three managers: one throws WorkException from getResult, one is a
     * complete failure and one succeeds. That gives failedCount 2 of 3, so there is no throw, and
     * both returned documents are kept, including the failed one.
     */
    @Override
    public List<Document> performReadOnClinicalData(String templateId, String requestId, CdsFilterInterface filter)
            throws PersistenceException {
        List<Document> readResults = new ArrayList<Document>();
        List<PersonIdentifierInterface> filterPersonIdentifiers = null;
        
        // Person identifiers stay null for filters that are not patient-centric. The facility
        // check below is then skipped, which is required because that check iterates over them.
        boolean isPatientCentricFilter = filter.isPatientCentricFilter();
    	if (isPatientCentricFilter)
    		filterPersonIdentifiers = filter.getPersonIdentifiers();
        List<Document> resolvedIdsErrors = null;

        // Each entry filter gets its own work queue and results, so the wait, the failure tally
        // and the xpath query cover only that filter's reads; readResults collects them all.
        for (EntryFilterInterface entryFilter : filter.getEntryPointFilters()) {
            List<WorkItem> workQueue = new ArrayList<WorkItem>();
            List<Document> entryFilterResults = new ArrayList<Document>();
            Collection<ReadPersistenceManagerInterface> readablePersistenceManagers = persistenceLocator
                    .getReadPersistenceManagers(entryFilter, filterPersonIdentifiers);
            // Collect error responses for assigning facilities that are neither valid
            // non-VistA sites nor configured sites.
            
            if (isPatientCentricFilter && filter.getNationalId() == null)
            {
                // Runs only for patient-centric filters with no national id. Otherwise the value
                // stays null, which the all-failed test treats as no facility errors.
                resolvedIdsErrors =
                        this.chkAssigningFacilities(readResults, filterPersonIdentifiers, entryFilter.getRequestId(), entryFilter.getTemplateId(), readablePersistenceManagers, templateHelper.getApplicationName(entryFilter.getTemplateId()));
            }
            for (ReadPersistenceManagerInterface readPersistenceManager : readablePersistenceManagers) {
                try {
                    // A scheduling failure is passed to the exception handler and the loop goes
                    // on, so that manager simply has no work item. If nothing could be scheduled,
                    // the queue is empty and the all-failed test below passes with 0 of 0.
                    workQueue.add(this.workManager.schedule(new ReadWork(readPersistenceManager,
                            entryFilter, filterPersonIdentifiers)));
                } catch (WorkException we) {
                    ExceptionHandler.handleException(new ReadException(
                            ErrorCodeEnum.READ_REQUEST_WORK_SCHEDULING_EXCEPTION, we), 
                                                     entryFilter.getTemplateId(), 
                                                     entryFilter.getRequestId(), 
                                                     templateHelper.getApplicationName(entryFilter.getTemplateId()));
                }
            }

            // wait for the queue to clear
            try {
                // Blocks until the scheduled items finish. An interruption is reported, and the
                // results are still read afterwards.
                this.workManager.waitForAll(workQueue);
            } catch (WorkException we) {
                ExceptionHandler.handleException(new ReadException(
                        ErrorCodeEnum.READ_REQUEST_WORK_WAIT_INTERRUPTED_EXCEPTION, we), 
                                                 entryFilter.getTemplateId(), 
                                                 entryFilter.getRequestId(), 
                                                 templateHelper.getApplicationName(entryFilter.getTemplateId()));
            }
            // as long as at least one work item did not fail, return all docs;
            // if every work item failed, throw an exception
            ReadWork doneWork = null;
            int failedCount = 0;
            for (WorkItem workItem : workQueue) {
                try {
                    // A null result is skipped without being counted as a failure, so a single
                    // null item is enough to stop the all-failed exception.
                    doneWork = (ReadWork) workItem.getResult();
					if (doneWork == null)
									continue;
					// A complete failure is counted but its document is still kept, because the
					// message extraction below reads its warning or error text.
					if (doneWork.isCompleteFailure()) {
						failedCount++;
					}
					entryFilterResults.add(this.processEntryTypeQueries(doneWork.getResult(),entryFilter.getXpathQuery()));

                } catch (WorkException e) {
					// When getResult throws, the item counts as failed and contributes no
					// document.
					failedCount++;
                }
            }

            // loop thru the readResults, extract to warning/displayMessage 
            if (workQueue.size() == failedCount && (resolvedIdsErrors == null || resolvedIdsErrors.size() == 0) ) { 
 	        	List<String> errMsgs = new ArrayList<String>();
	            Element e = null;
	        	String msgContent = null;
	        	List content = null;
	        	String errorMsg = "No data found for the read request";
		         for (Document readResult : entryFilterResults) {
		        	 // take the first warning message, or else the first error message
		        	 content = readResult.selectNodes(CDS_XPATH_OF_WARNING_MSG);
		        	 if (content.size() == 0) {
			        	 content = readResult.selectNodes(CDS_XPATH_OF_WARNING_MSG_SINGLE);
			        	 if (content.size() == 0)
			    	         content = readResult.selectNodes(CDS_XPATH_OF_ERROR_MSG);
		        	 }
	    	         // Takes the first match of whichever path matched first. Each document here
	    	         // is expected to carry at least one display message.
	    	         e = (Element)content.get(0);
	    	         msgContent = e.getText();
	    	         errMsgs.add(msgContent); 
		         } 
		         
		         if (errMsgs.size() > 0)
		        	 errorMsg = errMsgs.toString();
		       	 throw new PersistenceException(ErrorCodeEnum.READ_REQUEST_ALL_DATASOURCES_FAILED, errorMsg);
			}
            // Facility error documents go after this filter's documents, so callers receive them
            // as ordinary result documents.
            readResults.addAll(entryFilterResults);
            if (resolvedIdsErrors != null && resolvedIdsErrors.size() >0) {
            	for ( Document resolvedIdsError : resolvedIdsErrors ) {
            		readResults.add(resolvedIdsError);
            	}
            }
        }
        return readResults;
    }

	/**
	 * Writes the request's clinical records and returns one identifier element per write call. If
	 * the root has a "patient" child, each record is written on its own. Otherwise the "patients"
	 * element is passed whole, once per entry point, and the id that call returns is used.
	 */
	@Override
  public List<Element> performCUADOnClinicalData(Operation operation, Document clinicalData, String templateId, String requestId)
			throws PersistenceException {
        List<Element> recordIdentifiers = new ArrayList<Element>();
        Set<DomainEntryPoint> domainEntryPoints = templateIdToDomainEntryPointListMap.get(templateId);
        if (domainEntryPoints == null) {
            throw new PersistenceException(
                    ErrorCodeEnum.WRITE_REQUEST_SIMPLE_INVALID_TEMPLATE_ID);
        }
        
        Element documentRoot = clinicalData.getRootElement();
        Element patientElement = documentRoot.element("patient");
        if (null == patientElement) {
            patientElement = documentRoot.element("patients");
            // Every entry point receives the same patients element, so N entry points yield N
            // identifier elements for it.
            for (DomainEntryPoint domainEntryPoint : domainEntryPoints) {
                String aresultId = null;
                WritePersistenceManagerInterface writePersistenceManager = persistenceLocator.getWritePersistenceManager(domainEntryPoint);
                aresultId = writePersistenceManager.performCUADOnPatientsData(templateId, 
                                                                             requestId, 
                                                                             operation,
                                                                             patientElement, 
                                                                             domainEntryPoint);
                recordIdentifiers
                        .add(templateHelper.getWriteResponseGenerator(templateId)
                                           .generateIdentifierElement(aresultId, patientElement));
            }
        } else {
            for (DomainEntryPoint domainEntryPoint : domainEntryPoints) {
                List<Element> clinicalRecords = domainEntryPoint.getClinicalRecords(patientElement);
                // Entry points with no records for this patient are skipped, and no write manager
                // is looked up for them.
                if (clinicalRecords != null && clinicalRecords.size() > 0) {
                    int i = 0;
                    WritePersistenceManagerInterface writePersistenceManager = persistenceLocator.getWritePersistenceManager(domainEntryPoint);
                    for (Element clinicalRecord : clinicalRecords) {
                        String resultId = null;
                        if (operation.equals(Operation.Create) || operation.equals(Operation.Update)) {
                            // Validation happens per record inside the loop, so a rejected record
                            // throws after the earlier records have already been written.
                            validateAssigningFacility(clinicalRecord, domainEntryPoint);
                            }
                        if(operation.equals(Operation.Create)) {
                        // The request id is added as a child before the write so that it is stored
                        // with the created record. The id returned by the write becomes the
                        // answer.
                        addRequestIdToClinicalRecordElement(clinicalRecord, requestId);
                        resultId = writePersistenceManager.performCUADOnClinicalData(templateId,
                            operation, clinicalRecord,
                            domainEntryPoint);
                        }
                        if(operation.equals(Operation.Update) || operation.equals(Operation.Delete)) {
                            // The record is answered with the id the helper added. Operations
                            // other than Create, Update and Delete write nothing and record a null
                            // id.
                            resultId = addIdtoClinicalElement(clinicalRecord, domainEntryPoint);
                            writePersistenceManager.performCUADOnClinicalData(templateId,
                                operation, clinicalRecord,
                                domainEntryPoint);
                        }
                        // An identifier element is generated even when resultId is null.
                        recordIdentifiers.add(templateHelper.getWriteResponseGenerator(templateId).
                                                             generateIdentifierElement(resultId, clinicalRecord));
                        i++;
                    }
                }
            }
        }
		return recordIdentifiers;
	}
	
	/**
	 * Runs a VistA write for each entry point of the template and gathers every result document in
	 * one list.
	 */
	@Override
	public List<Document> performCUADVistAData(Operation operation, Document clinicalData, String templateId, String requestId)
			throws PersistenceException {
	    // Stays null when there is no "patient" element; otherwise it collects the results of
	    // every entry point.
	    List<Document> results = null;
	    Set<DomainEntryPoint> domainEntryPoints = templateIdToDomainEntryPointListMap.get(templateId);
        if (domainEntryPoints == null) {
            throw new PersistenceException(
                    ErrorCodeEnum.WRITE_REQUEST_SIMPLE_INVALID_TEMPLATE_ID);
        }

        Element documentRoot = clinicalData.getRootElement();
        Element patientElement = documentRoot.element("patient");
        if (null != patientElement) {
            results = new ArrayList<Document>();
            for (DomainEntryPoint domainEntryPoint : domainEntryPoints) {
                List<Element> recordsParent = domainEntryPoint.getClinicalRecords(patientElement);
                // Only the first record is used, so each entry point must yield at least one
                // record. The setters must come before extractData, and extractData must come
                // before performWriteOnPatientData reads getCreateData, because all three share
                // one writer.
                cdsVistaWrite.setDataElement(recordsParent.get(0));
                cdsVistaWrite.setTemplateId(templateId);
                cdsVistaWrite.setRequestId(requestId);
                cdsVistaWrite.setDomainEntryPoint(domainEntryPoint);
                cdsVistaWrite.extractData();
                results.addAll(performWriteOnPatientData(templateId, requestId, cdsVistaWrite));
            }
        }
        return results;
    }

    /**
     * Applies the read path's fan-out and all-failed rule to each create-data entry filter, using
     * that record's own person identifiers. Unlike reads, the assigning-facility check always
     * runs, and the application name comes from the template argument.
     */
    private List<Document> performWriteOnPatientData(String templateId,
                                                     String requestId,
                                                     CdsWriteInterface cdsWrite) 
        throws PersistenceException {
        List<Document> writeResults = new ArrayList<Document>();
        List<PersonIdentifierInterface> personIds = null;
        List<Document> resolvedIdsErrors = null;
        List<EntryFilterInterface> recordsList = new ArrayList<EntryFilterInterface>();
        // The empty list made just above is replaced by the writer's create data.
        recordsList = cdsWrite.getCreateData();
        for(EntryFilterInterface record: recordsList) {
            // As for reads, each record gets its own work queue and results.
            List<WorkItem> workQueue = new ArrayList<WorkItem>();
            List<Document> recordResults = new ArrayList<Document>();
            Collection<ReadPersistenceManagerInterface> readablePersistenceManagers = persistenceLocator
                    .getReadPersistenceManagers(record, record.getPersonIdentifiers());
            // Runs for every record. A non-empty result stops the all-failed exception for that
            // record and is appended to the results.
            resolvedIdsErrors =
                this.chkAssigningFacilities(writeResults, record.getPersonIdentifiers(), record.getRequestId(), record.getTemplateId(), readablePersistenceManagers, templateHelper.getApplicationName(templateId));
            for (ReadPersistenceManagerInterface readPersistenceManager : readablePersistenceManagers) {
                try {
                    workQueue.add(this.workManager.schedule(new ReadWork(readPersistenceManager,
                                                                                        record, record.getPersonIdentifiers())));
                } catch (WorkException we) {
                    ExceptionHandler.handleException(new ReadException(ErrorCodeEnum.READ_REQUEST_WORK_SCHEDULING_EXCEPTION, we),
                                                     record.getTemplateId(), 
                                                     record.getRequestId(),
                                                     templateHelper.getApplicationName(templateId));
                }
            }
    
            // wait for the queue to clear
            try {
                this.workManager.waitForAll(workQueue);
            } catch (WorkException we) {
                ExceptionHandler.handleException(new ReadException(ErrorCodeEnum.READ_REQUEST_WORK_WAIT_INTERRUPTED_EXCEPTION, we),
                                                 record.getTemplateId(), 
                                                 record.getRequestId(),
                                                 templateHelper.getApplicationName(templateId));
            }
            // as long as at least one work item did not fail, return all docs;
            // if every work item failed, throw an exception
            ReadWork doneWork = null;
            int failedCount = 0;
            for (WorkItem workItem : workQueue) {
                try {
                    doneWork = (ReadWork) workItem.getResult();
                    // Null results are skipped and are not counted as failures, as in the read
                    // path.
                    if (doneWork != null) {
                        if (doneWork.isCompleteFailure()) {
                            failedCount++;
                           }
                        recordResults.add(this.processEntryTypeQueries(doneWork.getResult(), record.getXpathQuery()));
                    }
                        } catch (WorkException e) {
                            failedCount++;
                    }
                }
                // loop thru the writeResults, extract to warning/displayMessage 
                if (workQueue.size() == failedCount && (resolvedIdsErrors == null || resolvedIdsErrors.size() == 0)) {
                    List<String> errMsgs = new ArrayList<String>();
                    Element e = null;
                    String msgContent = null;
                    List content = null;
                    String errorMsg = "Write request failure - No data response for the Write request";
                    for (Document writeResult: recordResults) {
                            // take the first warning message, or else the first error message
                        content = writeResult.selectNodes(CDS_XPATH_OF_WARNING_MSG);
                        if (content.size() == 0) {
                        content = writeResult.selectNodes(CDS_XPATH_OF_WARNING_MSG_SINGLE);
                            if (content.size() == 0) 
                            content = writeResult.selectNodes(CDS_XPATH_OF_ERROR_MSG);
                           }
                           e = (Element)content.get(0);
                           msgContent = e.getText();
                           errMsgs.add(msgContent); 
                         } 
                                 
                    if (errMsgs.size() > 0)
                       errorMsg = errMsgs.toString();
                     throw new PersistenceException(ErrorCodeEnum.READ_REQUEST_ALL_DATASOURCES_FAILED, errorMsg);
              }
             writeResults.addAll(recordResults);
             if (resolvedIdsErrors != null && resolvedIdsErrors.size() > 0) {
                    for (Document resolvedIdsError : resolvedIdsErrors) {
                            writeResults.add(resolvedIdsError);
                }
            }
            }
           return writeResults;
       }

    /**
     * Appends a requestId child holding the request id as text. It is called only for Create,
     * before the write.
     */
    protected void addRequestIdToClinicalRecordElement(Element clinicalRecord, String requestId) {
        clinicalRecord.addElement("requestId").addText(requestId);
    }
    
    /**
     * The helper sets the id on the record and returns it, and that id becomes the record's
     * answer.
     */
    private String addIdtoClinicalElement(Element clinicalRecord, DomainEntryPoint domainEntryPoint) {
        DomainClinicalRecordElementHelperInterface domainClinicalRecordHelper = getDomainClinicalRecordElementHelper(domainEntryPoint);
        return domainClinicalRecordHelper.addIdToClinicalRecordElement(clinicalRecord);
    }
    
    /**
     * Looks up the helper by entry point name and falls back to "defaultDomainOwner". The map must
     * hold that key, or a name without a helper gives null.
     */
    private DomainClinicalRecordElementHelperInterface getDomainClinicalRecordElementHelper(DomainEntryPoint domainEntryPoint) {
        DomainClinicalRecordElementHelperInterface domainClinicalRecordHelper = domainClinicalRecordOwnerMap.get(domainEntryPoint.getName());
        if (domainClinicalRecordHelper == null)
            domainClinicalRecordHelper = domainClinicalRecordOwnerMap.get("defaultDomainOwner");
        return domainClinicalRecordHelper;
    }
    
    /**
     * A record whose helper finds no assigning facility passes. Any other value must be in
     * validNonVistaSites, or INVALID_ASSIGNING_FACILITY is thrown with that value. Configured
     * sites are not consulted here, unlike in chkAssigningFacilities.
     */
    private void validateAssigningFacility(Element clinicalRecord, DomainEntryPoint domainEntryPoint) throws PersistenceException {
        DomainClinicalRecordElementHelperInterface domainClinicalRecordHelper = getDomainClinicalRecordElementHelper(domainEntryPoint);
        String assigningFacilityValue = domainClinicalRecordHelper.getAssigningFacilityValue(clinicalRecord);
        if (assigningFacilityValue != null && !validNonVistaSites.contains(assigningFacilityValue))
            throw new PersistenceException(ErrorCodeEnum.INVALID_ASSIGNING_FACILITY, assigningFacilityValue);
    }
    
    public void setPersistenceLocator(PersistenceLocatorInterface persistenceLocator) {
        this.persistenceLocator = persistenceLocator;
    }

    public void setWorkManager(WorkManagerInterface workManager) {
        this.workManager = workManager;
    }

    public void setTemplateIdToDomainEntryPointListMap(Map<String, Set<DomainEntryPoint>> templateIdToDomainEntryPointListMap) {
        this.templateIdToDomainEntryPointListMap = templateIdToDomainEntryPointListMap;
    }
    
    public void setValidNonVistaSites(List<String> validNonVistaSites) {
        this.validNonVistaSites = validNonVistaSites;
    }

    public void setTemplateHelper(TemplateHelperInterface templateHelper) {
        this.templateHelper = templateHelper;
    }
    
    /**
     * Process Query by document type 
     * Purpose : Search for "[document type] from the xmlResponse 
     * If [document type] cannot be found, remove the complete   
     * subtree parent from the response.
     * i.e.: If the full subtree is <labs><radiology>...</radiology></labs> and
     *       the cdsReadRequest <typeFilters><none/><lab/><labs/></typeFilters> there 
     *       will be no matches for either of the xpaths of none/lab.  The lab/(radiology) 
     *       will get removed as expected.  However, if the query is for typeFilters & "labs" 
     *       and we do not remove labs/radiology, this element will be returned in the results.
     */
    private Document processEntryTypeQueries(Document document, String xpath) {
        // A null or empty xpath leaves the document unchanged. Otherwise the xpath must contain
        // '[', and the text before it names the element type. Nodes of that type that do not match
        // the full xpath are detached from the same document that is returned. Example: for
        // lab[@x='1'], every lab node is found, the matching ones are dropped from that list, and
        // the rest are cut out.
        if(!StringUtils.isEmpty(xpath)) {
            //strip everything from the bracket on
            List<Node> allNodes = document.selectNodes(String.format("//%s",xpath.substring(0,xpath.indexOf('['))));
            allNodes.removeAll(document.selectNodes("//"+ xpath));
            
            for(Node node: allNodes){
                node.detach();
            }
        }
        
        return document;
    }

    // Builds error responses for assigning facilities that are neither valid non-VistA sites nor configured sites.
    private List<Document> 
        chkAssigningFacilities(List<Document> readResults, 
                               List<PersonIdentifierInterface> filterPersonIdentifiers, 
                               String requestId, 
                               String templateId,
                               Collection readablePersistenceManagers, 
                               String appName) {
        // Gathers the trimmed site id of each read manager, then every trimmed assigning facility
        // found neither there nor in validNonVistaSites. Example: facilities 500 and 999, one
        // manager for site 500, no non-VistA sites. Then 999 is invalid, and since some site is
        // configured, one INVALID_ASSIGNING_FACILITIES_IN_FILTER_XML_REQUEST error listing [999]
        // results.
        List<Document> errorResponseList = new ArrayList<Document>();
        List<String> invalidAssigningFacilitiesInFilter = new ArrayList<String>();
        String assigningFacility = null;
        List<String> configuredSites = new ArrayList<String>();
        String configuredSiteId = null;
        ReadPersistenceManagerInterface readPersistenceManager = null;
        for (Object rpm : readablePersistenceManagers) {
            if (rpm instanceof ReadPersistenceManagerInterface) {
                readPersistenceManager = (ReadPersistenceManagerInterface)rpm;
                configuredSiteId = readPersistenceManager.getSiteIdentifier();
            }

            if (configuredSiteId != null)
                configuredSites.add(configuredSiteId.trim());
        }
        
        for (PersonIdentifierInterface resolvedPersonIdentifier : filterPersonIdentifiers) {
            // The facility is trimmed, as the site ids are, so padding on either side does not
            // cause a mismatch.
            assigningFacility = resolvedPersonIdentifier.getAssigningFacility().trim();
            if (!validNonVistaSites.contains(assigningFacility) && !configuredSites.contains(assigningFacility))
                                {
                invalidAssigningFacilitiesInFilter.add(assigningFacility);
            }
        }
        
        if (invalidAssigningFacilitiesInFilter.size() > 0) {
            // With no configured sites, none of the facilities could be served, so the error code
            // for all facilities being invalid is used.
            if (configuredSites.size() > 0) {
                errorResponseList.add(ExceptionHandler.handleException(new ReadException(ErrorCodeEnum.INVALID_ASSIGNING_FACILITIES_IN_FILTER_XML_REQUEST, invalidAssigningFacilitiesInFilter.toString()), templateId, requestId, appName));
            }
            else {
                errorResponseList.add(ExceptionHandler.handleException(new ReadException(ErrorCodeEnum.ALL_ASSIGNING_FACILITIES_INVALID_IN_FILTER_XML_REQUEST, invalidAssigningFacilitiesInFilter.toString()), templateId, requestId, appName));
            }
        }
        return errorResponseList;
    }
    
    /**
     * Returns the field itself, so callers see the list the validators use.
     */
    @Override
    public List<String> getValidNonVistaSites() {
        return validNonVistaSites;
    }
    
    @Override
    public void addValidNonVistaSite(String validNonVistaSite) {
        // Null, empty and already-present values are ignored, so no duplicate is added this way.
        // The list is changed in place, so validation sees the change at once.
        if (null != validNonVistaSite && validNonVistaSite.length() > 0 && !validNonVistaSites.contains(validNonVistaSite)) {
            validNonVistaSites.add(validNonVistaSite);
        }
    }
    
    @Override
    public void removeValidNonVistaSite(String validNonVistaSite) {
        // Removes the first equal entry, if there is one; an absent value leaves the list
        // unchanged.
        validNonVistaSites.remove(validNonVistaSite);
    }

    public void setDomainClinicalRecordOwnerMap(Map<String, DomainClinicalRecordElementHelperInterface> domainClinicalRecordOwnerMap) {
        this.domainClinicalRecordOwnerMap = domainClinicalRecordOwnerMap;
    }
    
    public void setCreatedRecordLimitIndex(int createdRecordLimitIndex) {
        this.createdRecordLimitIndex = createdRecordLimitIndex;
    }
   
    public void setVistaCreateDomainEntryPointsList(List<String> vistaCreateDomainEntryPointsList) {
        this.vistaCreateTemplateDomainEntryPointsList = vistaCreateDomainEntryPointsList;
    }
    
    public void setCdsVistaWrite(CdsWriteInterface cdsVistaWrite) {
        this.cdsVistaWrite = cdsVistaWrite;
    }

}

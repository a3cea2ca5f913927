package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.clinicaldata.Operation;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exception.OperationNotSupportedException;
import gov.va.med.cds.persistence.PersistenceException;
import gov.va.med.cds.persistence.WritePersistenceManagerInterface;
import gov.va.med.cds.request.ValidationException;
import gov.va.med.cds.rules.BooleanRuleInterface;
import gov.va.med.cds.template.generated.clinicaldata.Patients;
import gov.va.med.cds.template.generated.clinicaldata.RoutingDataType;
import gov.va.med.cds.template.generated.common.ClinicalDataPatient;
import gov.va.med.cds.template.generated.surveys.CensusSurveyResponse;
import gov.va.med.cds.template.generated.surveyscommon.Vendor;
import gov.va.med.cds.util.DateTimeUtil;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Writes weekly census survey segments through stored procedures rather than mapped entities;
 * clinical data writes are rejected with an unsupported-operation error.
 */
public class WriteableCensusSurveyPersistenceManager
    extends AbstractHibernatePersistenceManager
    implements WritePersistenceManagerInterface
{
    private List<BooleanRuleInterface> rules;
    private String cdsAppName;
    private CensusResponsePersistenceManagerInterface censusResponsesPersistenceManager;
    private String censusEarliestStartDate;
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Default earliest allowed report start; setCensusEarliestStartDate overwrites it, and because
     * the field is static the new value applies to every instance.
     */
    private static LocalDate CENSUS_EARLIEST_START_DATE = LocalDate.of(2005,10,2);

    @Override
    public boolean isApplicable(Object clinicalDataObject) throws PersistenceException {
    	// Returns true as soon as one rule matches; with an empty rules list the answer is false,
    	// and a null list throws.
    	boolean isApplicable = false;
    	for (BooleanRuleInterface r : rules) {
    		isApplicable = r.evaluate(clinicalDataObject);
    		if(isApplicable) {
    			break;
    		}
    	}

    	return isApplicable;
    }

    @Override
    public String performCUADOnClinicalData(String templateId, Operation operation, Object aObject, DomainEntryPoint domainEntryPoint)
    throws PersistenceException {
    	
    	// method not implemented in this class because writing Patient Data not Clinical Data
    	throw new OperationNotSupportedException(ErrorCodeEnum.METHOD_NOT_IMPLEMENTED);

    }
    
    @Override
    public String performCUADOnPatientsData(String templateId, String aRequestId, Operation aOperation, Object aObject, DomainEntryPoint domainEntryPoint)
    throws PersistenceException {
        Session session = null;
        String resultId = "";
        try {
            session = this.getSessionFactory(templateId).getCurrentSession();

            // Object is surveysResponses data in xml format and should be unmarshalled to Patients object
            Patients patients = (Patients) unmarshalElementToObject((Element)aObject, domainEntryPoint);

            // Any stored procedure error other than a duplicate or success has already been thrown
            // from here, so only those two outcomes reach the checks below.
            CensusIDs censusIDs = addCensusSegments(templateId, aRequestId, aOperation, aObject, domainEntryPoint, session, patients);

            String errorMessage = censusIDs.geterrorMessage();

            // check if we were attempting to add a duplicate segment, if so, return resultId
            if(null != errorMessage && errorMessage.equalsIgnoreCase("WRITE_REQUEST_DUPLICATE_SEGMENT")) {
                // A duplicate segment returns an empty result id without persisting the response
                // or marking the segment complete, so a resent segment is a quiet no-op.
                return resultId;
            }

            // errors have been handled and thrown already - persist the census response
            resultId = censusResponsesPersistenceManager.persistCensusResponse(templateId, aRequestId, aOperation, domainEntryPoint, session, censusIDs, patients);

            ///////////////UPDATE CENSUS SEGMENT STATUS TO COMPLETE/////////////////
            double start = System.currentTimeMillis();
            // Runs after the response is persisted so the segment is only marked complete once its
            // data has been written.
            updateCensusSegmentStatus(aOperation, domainEntryPoint, session, censusIDs);
            double end = System.currentTimeMillis() - start;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("===========================================================================\n");
                LOGGER.debug("Total time updating census records status: " + end + "\n");
                LOGGER.debug("===========================================================================\n");
            }
        }

        catch (Exception e) {
            throw e;
        }
        return resultId;
    }

    /***********************************************
     * addCensusSegments() - process the segment data and call SP to create/update census segments
     * @param templateId
     * @param aRequestId
     * @param aOperation
     * @param aObject
     * @param domainEntryPoint
     * @param session
     * @param patients
     * @return CensusIDs
     ***********************************************/
    private CensusIDs addCensusSegments(String templateId, String aRequestId, Operation aOperation, Object aObject,
                    DomainEntryPoint domainEntryPoint, Session session, Patients patients) {
        CensusIDs censusIDs = null;
        try {

            List<ClinicalDataPatient> patientsList = patients.getPatient();
            // get segment data
            Integer censusExpectedCount = patients.getSegment().getLast();
            // Passed to the procedure as the text form of the segment datetime, and reused in the
            // duplicate and complete error messages.
            String segmentDatetime = patients.getSegment().getDatetime().toString();
            Integer currentSegment = patients.getSegment().getCurrent();

            // get routing data
            RoutingDataType routingData = patients.getRoutingData().get(0);
            String sendingApplication = routingData.getSendingApplication();
            String stationNumber = routingData.getStationNumber();
            String sendingFacility = routingData.getSendingFacility();
            String receivingApplication = routingData.getReceivingApplication();
            String receivingFacility = routingData.getReceivingFacility();

            // get vendor data
            ClinicalDataPatient patient = patientsList.get(0);
            CensusSurveyResponse censusSurveyResponse = patient.getCensusSurveyResponse().get(0);
            Vendor vendor = censusSurveyResponse.getVendor();

            String vendorName = vendor.getVendorName();
            String vendorFacility = vendor.getVendorNumber();

            Date reportStartDate = censusSurveyResponse.getReportStartDate();
            Date reportEndDate = censusSurveyResponse.getReportEndDate();

            //validate reportStartDate and reportEndDate
            validateStartDateAndEndDate(reportStartDate, reportEndDate, aRequestId, stationNumber);

            // Sent to the procedure as null on every call.
            String senderAddress = null;

            //create query to prepare stored procedure and to make the CensusIDs bean available
            Query query = session.getNamedQuery("census_master_record_mgt.census_master_records")
                            .setParameter("reportStartDate", reportStartDate)
                            .setParameter("vendorName", vendorName)
                            .setParameter("vendorFacility", vendorFacility)
                            .setParameter("segmentDatetime", segmentDatetime)
                            .setParameter("censusExpectedCount", censusExpectedCount)
                            .setParameter("currentSegment", currentSegment)
                            .setParameter("senderAddress", senderAddress)
                            .setParameter("reportEndDt", reportEndDate)
                            .setParameter("requestId", aRequestId)
                            .setParameter("sendingApplication", sendingApplication)
                            .setParameter("stationNo", stationNumber)
                            .setParameter("sendingFacility", sendingFacility)
                            .setParameter("receivingApplication", receivingApplication)
                            .setParameter("receivingFacility", receivingFacility);
            //Execute the Stored Procedure
            List<CensusIDs> result = query.list();
            // The procedure is expected to return exactly one row; an empty result throws and is
            // wrapped as an operation failure.
            censusIDs = result.get(0);

            //check censusIDs response for errorCode
            String errorMessage = censusIDs.geterrorMessage();
            String ackStatus = censusIDs.getAckStatus();

            // A null message is treated the same as success.
            if(null == errorMessage) {
                return censusIDs;
            }

            // check if this is a duplicate segment, if so, do not create db record
            if(errorMessage.equalsIgnoreCase("WRITE_REQUEST_DUPLICATE_SEGMENT")) {
                return censusIDs;
            }

            // need to handle errors and throw corresponding Exception if DB returned message that is
            // not succesful
            if(!errorMessage.equalsIgnoreCase("SUCCESS")) {
                // Always throws, so reaching the final return means the procedure reported
                // SUCCESS.
                handleErrors(errorMessage, segmentDatetime, reportStartDate, currentSegment, reportEndDate, aRequestId, stationNumber, ackStatus);
            }

        } catch (ValidationException e) {
            // Validation and persistence exceptions pass through unchanged so callers see the
            // specific error code rather than a generic failure.
            throw e;
        } catch (PersistenceException e) {
            throw e;
        } catch (Exception e) {

            // handle oracle errors, especially for duplicates
            String rootCauseMessage = ExceptionUtils.getRootCause(e) == null ? e.getMessage() : ExceptionUtils.getRootCause(e).getMessage();

            throw new PersistenceException(ErrorCodeEnum.HDRII_OPERATION_FAILED,
                            e,
                            aOperation.name(),
                            rootCauseMessage,
                            domainEntryPoint.getName());
        }

        return censusIDs;
    }

    /***********************************************
     * updateCensusSegmentStatus() - this should be the final step in persisting the census segment
     * @param aOperation
     * @param domainEntryPoint
     * @param session
     * @param censusIDs
     ***********************************************/
    private void updateCensusSegmentStatus(Operation aOperation, DomainEntryPoint domainEntryPoint, Session session, CensusIDs censusIDs) {

        // Ids come from the row returned by the master record procedure for this segment.
        Long censusMasterID = censusIDs.getcensusMasterID();
        Long censusSegmentID = censusIDs.getcensusSegmentID();

        try {
            //Update census_status to COMPLETE on the census_segments table for this segmentID
            Query completeQuery = session.getNamedQuery("census_master_record_mgt.census_segment_complete")
                            .setParameter("censusMasterID", censusMasterID)
                            .setParameter("censusSegmentID", censusSegmentID);

            // list() is used to run the procedure; any rows it returns are ignored.
            completeQuery.list();

        } catch (Exception e) {

            // handle oracle errors, especially for duplicates
            String rootCauseMessage = ExceptionUtils.getRootCause(e) == null ? e.getMessage() : ExceptionUtils.getRootCause(e).getMessage();

            throw new PersistenceException(ErrorCodeEnum.HDRII_OPERATION_FAILED,
                            e,
                            aOperation.name(),
                            rootCauseMessage,
                            domainEntryPoint.getName());
        }
    }

    /*
     * Census report start date must be a Sunday, not before the earliest census start date and not after today.
     * Report end date must be the Saturday six days after the start date and not after today.
     */
    private void validateStartDateAndEndDate(Date startDate, Date endDate, String requestId, String vendorId) throws ValidationException {

        // Uses the system default time zone, so the future-date check depends on the server's
        // clock and zone.
        LocalDate today = LocalDate.now();

        // validate the dates
        // convert the java.util.Date to java.time.LocalDate
         LocalDate localStartDate = DateTimeUtil.asLocalDate(startDate);
         // Every failure below uses the invalid start date code, including failures that concern
         // the end date.
         if (null == localStartDate) {
             throw new ValidationException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_INVALID_START_DATE,
                             DateTimeUtil.convertDate2String(startDate), 
                             DateTimeUtil.convertDate2String(endDate), 
                             requestId, vendorId);
         }
         // test for start date equal to Sunday
         if (DayOfWeek.SUNDAY != localStartDate.getDayOfWeek() || 
             localStartDate.isBefore(CENSUS_EARLIEST_START_DATE) ||
             localStartDate.isAfter(today)) {

            throw new ValidationException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_INVALID_START_DATE,
                             DateTimeUtil.convertDate2String(startDate), 
                             DateTimeUtil.convertDate2String(endDate), 
                             requestId, vendorId);
         }
         // end date must be start date plus 6 days
         LocalDate localEndDate = DateTimeUtil.asLocalDate(endDate);
         if (null == localEndDate) {
             throw new ValidationException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_INVALID_START_DATE,
                             DateTimeUtil.convertDate2String(startDate), 
                             DateTimeUtil.convertDate2String(endDate), 
                             requestId, vendorId);
         }
         // the end date must be Sunday plus 6 days
         if ( DayOfWeek.SATURDAY != localEndDate.getDayOfWeek() || 
              localEndDate.isAfter(today)) { 
            throw new ValidationException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_INVALID_START_DATE,
                             DateTimeUtil.convertDate2String(startDate), 
                             DateTimeUtil.convertDate2String(endDate), 
                             requestId, vendorId);
        }
        // now make sure that the days between the two dates is equal to 6
        if (6 != ChronoUnit.DAYS.between(localStartDate, localEndDate) ) {
            throw new ValidationException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_INVALID_START_DATE,
                             DateTimeUtil.convertDate2String(startDate),
                             DateTimeUtil.convertDate2String(endDate),
                             requestId, vendorId);

        }
    }

    /**********************************************************************************************
     * handleErrors() - handle Oracle ResultSet error and create and throw specific PersistenceException based upon errorCode
     * @param errorMessage
     * @param segmentDatetime
     * @param reportStartDate
     * @param currentSegment
     * @param reportEndDate
     * @param requestId
     * @param vendorId
     * @param ackStatus
     ********************************************************************************************/
    private void handleErrors(String errorMessage, String segmentDatetime, Date reportStartDate, int currentSegment, Date reportEndDate, String requestId, String vendorId, String ackStatus) throws PersistenceException {

        // A non-null status other than INPROGRESS means the acknowledgement was already sent; this
        // takes precedence over whatever message the procedure returned.
        if(null != ackStatus) {
            if(!ackStatus.equalsIgnoreCase("INPROGRESS")) {
                throw new  PersistenceException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_ACK_ALREADY_SENT);
            }
        }
        // check stored procedure constants
        if(errorMessage.contentEquals("WRITE_REQUEST_CENSUS_TOO_MANY_SEGMENTS")) {
            throw new  PersistenceException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_NO_OF_SEGS_RECEPTION_TIME_EXPIRED,
                        DateTimeUtil.convertDate2String(reportStartDate),
                        DateTimeUtil.convertDate2String(reportEndDate),
                        requestId,
                        vendorId);
        }

        // Both codes are reported as a segment duplicate.
        if (errorMessage.contentEquals("WRITE_REQUEST_CENSUS_SEGMENT_DUPLICATE") || errorMessage.contentEquals("WRITE_REQUEST_CENSUS_ALREADY_SUBMITTED")) {
            throw new  PersistenceException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_SEGMENT_DUPLICATE,
                            DateTimeUtil.convertDate2String(reportStartDate),
                            segmentDatetime, String.valueOf(currentSegment));
        }

        if (errorMessage.contentEquals("WRITE_REQUEST_CENSUS_STATUS_ALREADY_COMPLETE")) {
            throw new  PersistenceException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_STATUS_COMPLETE,
                            DateTimeUtil.convertDate2String(reportStartDate),
                            segmentDatetime);
        }
        
        if (errorMessage.contentEquals("WRITE_REQUEST_CENSUS_INVALID_START_DATE")) {
            throw new  PersistenceException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_INVALID_START_DATE,
                            DateTimeUtil.convertDate2String(reportStartDate), 
                            DateTimeUtil.convertDate2String(reportEndDate), 
                            requestId, vendorId);
        }
        // error was not one of the stored procedure constants, report a general segment failure
        throw new PersistenceException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_SEGMENT_FAILED,
                        DateTimeUtil.convertDate2String(reportStartDate),
                        segmentDatetime, String.valueOf(currentSegment));

    }

    /**
     * Appears to have no caller in this class.
     */
    protected String createData(Session session, CensusSurveyResponse surveyResponse) {
        return session.save(surveyResponse).toString();
    }


    public void setRules(List<BooleanRuleInterface> rules) {
        this.rules = rules;
    }

    public void setCdsAppName(String cdsAppName) {
        this.cdsAppName = cdsAppName;
    }

   public void setCensusResponsesPersistenceManager(CensusResponsePersistenceManagerInterface censusResponsesPersistenceManager) {
        this.censusResponsesPersistenceManager = censusResponsesPersistenceManager;
    }

    public void setCensusEarliestStartDate(String censusEarliestStartDate) {
        this.censusEarliestStartDate = censusEarliestStartDate;
        
        // parse to Localdate
        if (null != this.censusEarliestStartDate) {
            DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(DATE_FORMAT);
            // Parsed with the yyyy-MM-dd pattern, so a value like "2005-10-02" becomes that
            // LocalDate; a malformed string throws from the setter, and a null argument keeps the
            // current date.
            CENSUS_EARLIEST_START_DATE = LocalDate.parse(censusEarliestStartDate, dateFormat);
        }
    }
}

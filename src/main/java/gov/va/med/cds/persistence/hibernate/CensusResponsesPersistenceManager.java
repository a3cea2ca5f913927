/*
 * Writes census survey responses through a caller-supplied Hibernate session. Each patient's first
 * census response is stamped with the request ID and the master and segment IDs taken from
 * CensusIDs, then saved. The session is flushed and cleared every 100 records and once more at the
 * end, and the last saved identifier is returned. errorHanding turns census error message strings
 * and ack statuses into specific PersistenceExceptions.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.clinicaldata.Operation;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.persistence.PersistenceException;
import gov.va.med.cds.template.generated.clinicaldata.Patients;
import gov.va.med.cds.template.generated.common.ClinicalDataPatient;
import gov.va.med.cds.template.generated.surveys.CensusSurveyResponse;
import gov.va.med.cds.util.DateTimeUtil;
import gov.va.med.cds.util.LogMessageUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;

/**
 * This persistence manager writes clinical data for the census template to
 * DSS, flushing the session in batches of 100 records.
 */
public class CensusResponsesPersistenceManager
		implements
			CensusResponsePersistenceManagerInterface {

	protected static final Log LOGGER = LogFactory
			.getLog(CensusResponsesPersistenceManager.class);
	private String cdsAppName;

	public String persistCensusResponse(String aTemplateId,String aRequestId, Operation aOperation,
			DomainEntryPoint domainEntryPoint, Session session, CensusIDs censusIDs, Patients censusPaitents)
			throws PersistenceException {
		
		// Each save overwrites this value, so the method returns the identifier of the last
		// patient's record.
		String resultId = "";
		
		try {
				
			Long censusMasterID = censusIDs.getcensusMasterID();
			Long censusSegmentID =  censusIDs.getcensusSegmentID();
			List<ClinicalDataPatient> patients = censusPaitents.getPatient();
			if (LOGGER.isDebugEnabled()) {
			  LOGGER.debug(LogMessageUtil.buildMessage(aTemplateId, aRequestId, cdsAppName,
            "Storing Census records for:" + patients.size() + " patients"));
			}

			int batchCount = 0;
			double start = System.currentTimeMillis();
			CensusSurveyResponse censusRecord = null;
			ClinicalDataPatient patient = patients.get(0);
			
			// Counting i from 1 makes i equal to the number of records processed so far, which the
			// batch log prints; the patient itself sits at index i-1.
			for (int i = 1; i <= patients.size(); i++) {
			
				batchCount++;
				
				patient = patients.get(i-1);
				// Only the first census survey response of each patient is stored; any further
				// responses in that list are not saved.
				censusRecord = patient.getCensusSurveyResponse().get(0);
				censusRecord.setRequestId(aRequestId);
				censusRecord.setCensusSegmentID(censusSegmentID);
				censusRecord.setCensusMasterID(censusMasterID);
				resultId = createData(session, censusRecord);
			
				// batchCount reaches 100, 200 and so on, so pending inserts are written and the
				// session cache is emptied to bound memory; with 250 patients it flushes after
				// records 100 and 200, and the final flush writes the remaining 50.
				if ((batchCount % 100) == 0) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Writing batch of 100 census records: "
								+ i);
					}
	
					session.flush();
					session.clear();
				}
			}
			
			// flush whatever remains
			session.flush();
			// Clearing after the last flush leaves none of this call's records attached to the
			// caller's session.
			session.clear();
			// Elapsed milliseconds, used only in the debug summary.
			double end = System.currentTimeMillis() - start;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("===========================================================================\n");
				LOGGER.debug("Total time storing census patient records: "
						+ end + "\n");
				LOGGER.debug("Total item or record count: " + batchCount
						+ "\n");
				LOGGER.debug("===========================================================================\n");
			}
		
			return resultId;
		} catch (ConstraintViolationException e) {
			// Constraint violations get their own exception type, so callers can tell them apart
			// from other storage failures.
			throw new HibernateConstraintViolationException(e);
		} catch (PersistenceException e) {
			// Rethrown as it is, so an existing PersistenceException is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			// The deepest cause's message is preferred; when there is no cause, the exception's
			// own message is used.
			String rootCauseMessage = ( ExceptionUtils.getRootCause(e) == null ? e.getMessage() : ExceptionUtils.getRootCause(e).getMessage());
            throw new PersistenceException(ErrorCodeEnum.HDRII_OPERATION_FAILED, e, aOperation.name(), rootCauseMessage, domainEntryPoint.getName());
		}
	}
	
	/**
	 * Always throws. Any non-null ack status other than INPROGRESS, compared case-insensitively,
	 * gives ACK_ALREADY_SENT before the error message is looked at; otherwise the message selects
	 * the error code.
	 */
	protected void errorHanding(String errorMessage, String segmentDatetime, Date reportStartDate, int currentSegment, Date reportEndDate, String  requestId, String vendorId, String ackStatus)
			throws PersistenceException{

		if (null != ackStatus) {
			if (!ackStatus.equalsIgnoreCase("INPROGRESS")) {
				throw new PersistenceException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_ACK_ALREADY_SENT);
			}
		}		
		
		// contentEquals matches exactly and with case; a too-many-segments message is reported as
		// the segment reception time having expired.
		if (errorMessage.contentEquals("WRITE_REQUEST_CENSUS_TOO_MANY_SEGMENTS")) {
			throw new PersistenceException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_NO_OF_SEGS_RECEPTION_TIME_EXPIRED, DateTimeUtil.convertDate2String(reportStartDate), DateTimeUtil.convertDate2String(reportEndDate),requestId, vendorId);
		} else if ((errorMessage.contentEquals("WRITE_REQUEST_CENSUS_SEGMENT_DUPLICATE")) || (errorMessage.contentEquals("WRITE_REQUEST_CENSUS_ALREADY_SUBMITTED"))){

			// Duplicate segments and already-submitted reports both map to SEGMENT_DUPLICATE,
			// reporting the start date, segment time and segment number.
			throw new PersistenceException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_SEGMENT_DUPLICATE, DateTimeUtil.convertDate2String(reportStartDate), segmentDatetime, String.valueOf(currentSegment));
		} else if (errorMessage.contentEquals("WRITE_REQUEST_CENSUS_STATUS_ALREADY_COMPLETE")) {
			throw new PersistenceException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_STATUS_COMPLETE, DateTimeUtil.convertDate2String(reportStartDate),segmentDatetime);
		} else if (errorMessage.contentEquals("WRITE_REQUEST_CENSUS_INVALID_START_DATE")) {

			throw new PersistenceException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_INVALID_START_DATE, DateTimeUtil.convertDate2String(reportStartDate), DateTimeUtil.convertDate2String(reportEndDate), requestId, vendorId);
		}else { 
			// Any message not matched above is reported as a generic segment failure.
			throw new PersistenceException(ErrorCodeEnum.WRITE_REQUEST_CENSUS_SEGMENT_FAILED, DateTimeUtil.convertDate2String(reportStartDate), segmentDatetime, String.valueOf(currentSegment));
		} 
		
	}  
	
	protected String createData(Session session,CensusSurveyResponse surveyResponse){
		// The identifier generated by save is converted to text for the caller.
		return session.save(surveyResponse).toString();
	}
	
	public void setCdsAppName(String cdsAppName) {
	    this.cdsAppName = cdsAppName;
	  }

}

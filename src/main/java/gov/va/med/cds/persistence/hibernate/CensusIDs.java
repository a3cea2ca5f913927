/*
 * Carries the census master and segment IDs, an error message and an ack status between census
 * persistence steps, through public fields or accessors with lowercase names after get and set.
 */
package gov.va.med.cds.persistence.hibernate;

public class CensusIDs {
	
	public Long 			censusMasterID;
	public Long 			censusSegmentID;
	public String	    errorMessage;
	public String 		ackStatus;
	
	public Long getcensusMasterID() {
		return censusMasterID;
	}
	public void setcensusMasterID(Long id) {
		this.censusMasterID = id;
	}
	public Long getcensusSegmentID() {
		return censusSegmentID;
	}
	public void setcensusSegmentID(Long id) {
		this.censusSegmentID = id;
	}
	public String geterrorMessage() {
		return errorMessage;
	}
	public void seterrorMessage(String errMsg) {
		this.errorMessage = errMsg;
	}
	public String getAckStatus() {
		return ackStatus;
	}
	public void setAckStatus(String ack) {
		this.ackStatus = ack;
	}
	
}

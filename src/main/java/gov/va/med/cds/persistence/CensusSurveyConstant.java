/*
 * String constants for three ingest states and one validation-failure status, readable by any
 * implementing class or through the interface name.
 */
package gov.va.med.cds.persistence;

public interface CensusSurveyConstant {

    public static final String INGEST_FAIL = "FAIL";
    public static final String INGEST_COMPLETE = "COMPLETE";
    public static final String INGEST_PENDING = "PENDING";
    public static final String STATUS_VALIDATION_FAIL = "VALIDATION_FAIL";

}

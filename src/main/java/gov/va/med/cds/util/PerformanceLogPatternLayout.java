package gov.va.med.cds.util;

import org.apache.log4j.PatternLayout;

/**
 * Pattern layout for the performance log that provides a header
 */
public class PerformanceLogPatternLayout extends PatternLayout {

    /**
     * Eleven comma-separated column names ending in the platform line separator, so the header
     * fills its own row ahead of the data.
     */
    public static final String HEADER_TEXT =
        "time (yyyy-MM-dd HH:mm:ss.000)," + 
        "keyword(s), " +
        "domain entry point, " + 
        "template id, " +
        "request id, " +
        "site id, " + 
        "start time (ms), " +
        "finish time (ms), " +
        "duration (s), " +
        "status, " +
        "tier" +
        System.getProperty("line.separator"); 

    /**
     * returns the HEADER_TEXT constant with field names
     */
    public String getHeader() {
        return HEADER_TEXT;
    }
}

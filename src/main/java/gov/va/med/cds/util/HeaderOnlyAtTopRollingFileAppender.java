package gov.va.med.cds.util;

/**
 * Appender meant to insert the column headers only at the top of the
 * file instead of each time a message is given to the logger.
 */
public class HeaderOnlyAtTopRollingFileAppender {

    /**
     * Writes nothing; header output is suppressed here.
     */
    protected void writeHeader() { 
    } 
}

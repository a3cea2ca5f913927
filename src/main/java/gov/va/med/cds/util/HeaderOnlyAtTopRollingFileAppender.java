package gov.va.med.cds.util;

import java.io.File;

import org.apache.log4j.RollingFileAppender;

/**
 * Appender meant to insert the column headers only at the top of the
 * file instead of each time a message is given to the logger.
 */
public class HeaderOnlyAtTopRollingFileAppender extends RollingFileAppender {

    /**
     * Writes the layout's header only into an empty file, so reopening an existing log adds none.
     */
    protected void writeHeader() { 
        if (new File(fileName).length() == 0) super.writeHeader();
    } 
}

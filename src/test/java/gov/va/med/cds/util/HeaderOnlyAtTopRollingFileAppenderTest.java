/*
 * Appends one line to the same file from two appenders opened in turn, as after a restart. The
 * header is expected only at the top, written while the file is still empty.
 */
package gov.va.med.cds.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeaderOnlyAtTopRollingFileAppenderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A performance log reopened after a restart keeps its one header at the top.
	 */
	@Test
	public void headerOnlyInAnEmptyFile() throws Exception {
		File file = new File(folder.getRoot(), "performance.csv");
		for (int start = 0; start < 2; start++) {
			HeaderOnlyAtTopRollingFileAppender appender = new HeaderOnlyAtTopRollingFileAppender();
			appender.setLayout(new PerformanceLogPatternLayout());
			appender.setFile(file.getPath());
			appender.activateOptions();
			appender.append(new LoggingEvent(Logger.class.getName(), Logger.getLogger(PerformanceLog.class), Level.INFO, "line " + start, null));
			appender.close();
		}
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		// The header is compared trimmed, since readAllLines drops line endings.
		assertEquals(PerformanceLogPatternLayout.HEADER_TEXT.trim(), lines.get(0));
		assertEquals(3, lines.size());
	}
}

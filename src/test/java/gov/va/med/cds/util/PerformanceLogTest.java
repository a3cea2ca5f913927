/*
 * Logs one query line with the performance log switched off and one with it on, switching it
 * through the JMX attribute Enabled of cds:name=performanceLog. It then reads the file of the
 * performance appender and checks the header, the last line and that the disabled call left no
 * line.
 */
package gov.va.med.cds.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The performance log of the running service, switched over JMX, writes the query works' lines
 * through the shipped log4j configuration.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class PerformanceLogTest {

	/**
	 * A finished query with 1000 and 3500 as its times. The expected line shows both and their
	 * difference 2500 as 2.500, and true is written as success.
	 */
	private static void logQuery(String requestId) {
		PerformanceLog.getInstance().logFinishTime(1000, 3500, "DefaultQueryWork.run()", "LabTestPromise",
				"LabChemHemRead1", requestId, "500", true, "jdbc");
	}

	@Test
	public void switchedOverJmx() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName performanceLog = new ObjectName("cds:name=performanceLog");
		// Disabled while p1 is logged and enabled again for p2, so only p2 is expected in the
		// file.
		server.setAttribute(performanceLog, new Attribute("Enabled", false));
		logQuery("p1");
		server.setAttribute(performanceLog, new Attribute("Enabled", true));
		logQuery("p2");

		// The appender named performance on the PerformanceLog logger gives the file path to read.
		FileAppender appender = (FileAppender) Logger.getLogger(PerformanceLog.class).getAppender("performance");
		List<String> lines = Files.readAllLines(Paths.get(appender.getFile()), StandardCharsets.UTF_8);
		assertEquals(PerformanceLogPatternLayout.HEADER_TEXT.trim(), lines.get(0));
		String last = lines.get(lines.size() - 1);
		// Only the tail after the first comma-separated fields is compared; the fields are
		// separated by a comma and a space.
		assertTrue(last, last.endsWith(",DefaultQueryWork.run(), LabTestPromise, LabChemHemRead1, p2, 500, 1000, 3500, 2.500, success, jdbc"));
		// The line before the last must not hold p1, since it was logged while disabled.
		assertTrue(lines.get(lines.size() - 2), !lines.get(lines.size() - 2).contains(" p1, "));
	}
}

package gov.va.med.cds.util;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Writes one line per timed piece of work to the log4j logger of this class, whose appender in
 * log4j.properties (HeaderOnlyAtTopRollingFileAppender with PerformanceLogPatternLayout) puts them
 * into a CSV file below the column names of PerformanceLogPatternLayout.HEADER_TEXT.
 */
public class PerformanceLog implements PerformanceLogMBeanInterface {

	/**
	 * One shared instance, whose enabled flag applies to every caller.
	 */
	private static final PerformanceLog INSTANCE = new PerformanceLog();

	private static final Logger LOGGER = Logger.getLogger(PerformanceLog.class);

	/**
	 * Volatile, so a change made through the MBean reaches all threads at once.
	 */
	private volatile boolean enabled = true;

	public static PerformanceLog getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return whether lines are written: the log is enabled and its logger logs INFO
	 */
	public boolean isInfoEnabled() {
		return enabled && LOGGER.isInfoEnabled();
	}

	/**
	 * Writes the columns after the time: keyword, domain entry point, template id, request id,
	 * site id, start and finish (ms), duration (s), status and tier.
	 */
	public void logFinishTime(long start, long finish, String keyword, String domainEntryPoint, String templateId,
			String requestId, String siteId, boolean success, String tier) {
		// The line is built only when it will be written.
		if (isInfoEnabled()) {
			// Locale.ROOT keeps '.' as the decimal point, so the duration cannot add a CSV column;
			// for example, 1000 to 3500 ms gives "2.500".
			LOGGER.info(keyword + ", " + domainEntryPoint + ", " + templateId + ", " + requestId + ", " + siteId
					+ ", " + start + ", " + finish + ", " + String.format(Locale.ROOT, "%.3f", (finish - start) / 1000.0)
					+ ", " + (success ? "success" : "failure") + ", " + tier);
		}
	}
}

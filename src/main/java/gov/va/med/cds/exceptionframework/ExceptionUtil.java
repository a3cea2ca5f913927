package gov.va.med.cds.exceptionframework;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Formats the client messages of the error codes.
 */
public class ExceptionUtil {

	/**
	 * Fills the MessageFormat placeholders of the template with the values; a placeholder with no
	 * value, or a null value, is left empty.
	 * @param template an error code's client message
	 * @param values the custom message values, may be null
	 * @return the formatted message
	 */
	public static String formatMessage(String template, String[] values) {
		MessageFormat format = new MessageFormat(template);
		// One slot per placeholder index, all empty until filled. "{0} in {2}" gives 3 slots, so
		// slot 1 stays empty.
		Object[] arguments = new Object[format.getFormatsByArgumentIndex().length];
		Arrays.fill(arguments, "");
		if (values != null) {
			// Values beyond the highest placeholder index are dropped. Missing or null values
			// leave their slot empty.
			for (int i = 0; i < values.length && i < arguments.length; i++) {
				if (values[i] != null) {
					arguments[i] = values[i];
				}
			}
		}
		return format.format(arguments);
	}
}

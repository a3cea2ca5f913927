package gov.va.med.cds.util;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exceptionframework.ExceptionHandler;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.ReadException;

import java.util.Map;

public class TimeoutUtil {
	
	public static final String UPPER_LIMIT_TIMEOUT = "upperLimitTimeout";

	/**
	 * Determine the provider timeout for the request.
	 * 
	 * The precedence of provider timeout determination is
	 * 1. explicit provider timeout specified in cdsinput
	 * 2. provider timeout specified for template-domain combo
	 * 3. upper limit for timeout
	 * 
	 * @param templateTimeoutMap - combination of provider timeout and upper limit timeout values
	 * @param entryFilter - entry filter
	 * @param cdsAppName - cds app name
	 * 
	 * @return the timeout to use for the request
	 */
	public static Long processTimeout(Map<String,String> templateTimeoutMap, EntryFilterInterface entryFilter, String cdsAppName)  {			
		// If the upper limit cannot be parsed, the handler is called and timeout stays null.
		Long timeout = null;
		
		// set upper limit timeout value
		String timeoutStr = templateTimeoutMap.get(UPPER_LIMIT_TIMEOUT);
		try {
			timeout = new Long(timeoutStr);
		}
		catch(Throwable t) {
			ExceptionHandler.handleException(new ReadException(ErrorCodeEnum.CANNOT_PARSE_TIMEOUT, t), entryFilter.getTemplateId(),entryFilter.getRequestId(), cdsAppName);
		}
		
		// if input has explicit timeout, check against upper limit
		if (entryFilter.getTimeout() != null) {
			// The explicit request timeout wins only if it does not exceed the upper limit; with a
			// limit of 60 and a request of 90, 60 is used.
			if (entryFilter.getTimeout() <= timeout) timeout = entryFilter.getTimeout();
		}
		else {
			// if template/domain specific timeout configured, check against upper limit
			timeoutStr = templateTimeoutMap.get(entryFilter.getTemplateId() + "-" + entryFilter.getDomainEntryPoint());
			// Looked up under the key "templateId-domainEntryPoint"; when absent the upper limit
			// is returned.
			if (timeoutStr != null) {
				// check against the upper limit
				Long configTimeout = new Long(timeoutStr);
				// As with an explicit timeout, a configured value above the upper limit is
				// ignored.
				if (configTimeout <= timeout) timeout = configTimeout;
			}
		}
	
		return timeout;	
	}

}

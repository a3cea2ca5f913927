package gov.va.med.cds.template;

import gov.va.med.cds.clinicaldata.Operation;
import gov.va.med.cds.clinicaldata.TemplateMetaDataInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.request.RequestValidatorInterface;
import gov.va.med.cds.request.ValidationException;
import gov.va.med.cds.request.WriteRequestInterface;
import gov.va.med.cds.xml.schema.SchemaHelperInterface;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Holds the template cache and checks requests against their templates. All templates are loaded
 * from the persistence when the manager is built; a template the cache does not hold is loaded
 * from the persistence when it is first asked for.
 */
public class TemplateManager implements RequestValidatorInterface {

	private static final Log LOGGER = LogFactory.getLog(TemplateManager.class);

	private final TemplateCachePersistenceInterface templateCachePersistence;

	private final TemplateCacheInterface templateCache;

	public TemplateManager(TemplateCachePersistenceInterface aTemplateCachePersistence,
			TemplateCacheInterface aTemplateCache) {
		templateCachePersistence = aTemplateCachePersistence;
		templateCache = aTemplateCache;
		// Loads every template at construction, so most lookups are served from the cache without
		// locking.
		templateCachePersistence.loadAllTemplatesIntoCache(templateCache);
	}

	/**
	 * @return the metadata of the template, or null if neither the cache nor the persistence has it
	 */
	public TemplateMetaDataInterface getTemplateMetaData(String aTemplateId) {
		// Unlocked read first; only a miss takes the lock.
		TemplateMetaDataInterface templateMetaData = templateCache.getTemplateMetaData(aTemplateId);
		// A null id is never loaded and gives null.
		if (templateMetaData == null && aTemplateId != null) {
			// Re-checked under the lock, so concurrent misses for one id load it once.
			synchronized (templateCache) {
				templateMetaData = templateCache.getTemplateMetaData(aTemplateId);
				if (templateMetaData == null) {
					try {
						// A failed load is only logged; the template then counts as unknown and
						// the method returns null.
						templateCachePersistence.loadTemplateIntoCache(templateCache, aTemplateId);
					} catch (RuntimeException e) {
						LOGGER.warn("Cannot load template " + aTemplateId + ": " + e.getMessage());
					}
					// The loader fills the cache rather than returning the template, so it is read
					// back.
					templateMetaData = templateCache.getTemplateMetaData(aTemplateId);
				}
			}
		}
		return templateMetaData;
	}

	/**
	 * @return a new validator for the template's schema, or null for an unknown template
	 */
	public Validator getTemplateValidator(String aTemplateId) {
		// Makes sure the template is loaded before the cache is asked for its schema helper.
		if (getTemplateMetaData(aTemplateId) == null) {
			return null;
		}
		SchemaHelperInterface schemaHelper = templateCache.getSchemaHelper(aTemplateId);
		// A template without a schema helper has no validator, which callers treat like an unknown
		// template.
		return schemaHelper == null ? null : schemaHelper.getValidator();
	}

	/**
	 * @return the metadata of the template, which must be a read template
	 */
	@Override
	public TemplateMetaDataInterface validateReadTemplateId(String aTemplateId) {
		// A blank id gives the null-id error, not the invalid-id one.
		if (aTemplateId == null || aTemplateId.trim().length() == 0) {
			throw new ValidationException(ErrorCodeEnum.READ_REQUEST_TEMPLATE_ID_NULL);
		}
		TemplateMetaDataInterface templateMetaData = getTemplateMetaData(aTemplateId);
		if (templateMetaData == null) {
			throw new ValidationException(ErrorCodeEnum.READ_REQUEST_TEMPLATE_ID_INVALID, aTemplateId,
					"no such template");
		}
		// A known template of another operation is rejected as invalid for reading.
		if (templateMetaData.getOperation() != Operation.Read) {
			throw new ValidationException(ErrorCodeEnum.READ_REQUEST_TEMPLATE_ID_INVALID, aTemplateId,
					"a template for " + templateMetaData.getOperation());
		}
		return templateMetaData;
	}

	/**
	 * The request's operation must be its template's, and its data must be valid against the
	 * template's schema.
	 * 
	 * @return the metadata of the request's template
	 */
	@Override
	public TemplateMetaDataInterface validateWriteRequest(WriteRequestInterface aWriteRequest) {
		String templateId = aWriteRequest.getTemplateId();
		// An unknown id, a null id and a template without a schema all give the same error.
		Validator validator = getTemplateValidator(templateId);
		if (validator == null) {
			throw new ValidationException(ErrorCodeEnum.WRITE_REQUEST_SIMPLE_INVALID_TEMPLATE_ID);
		}
		// getTemplateValidator found this metadata just before.
		TemplateMetaDataInterface templateMetaData = templateCache.getTemplateMetaData(templateId);
		if (templateMetaData.getOperation() != aWriteRequest.getOperation()) {
			throw new ValidationException(ErrorCodeEnum.OPERATION_NOT_SUPPORTED,
					aWriteRequest.getOperation() + " with template " + templateId);
		}
		// Checked after the template and operation, so those errors are reported first.
		if (aWriteRequest.getRequestData() == null) {
			throw new ValidationException(ErrorCodeEnum.WRITE_REQUEST_INPUT_PARAMETERS_NULL, "request data");
		}
		try {
			// do not resolve external DTDs referenced by the request
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.validate(new StreamSource(new StringReader(aWriteRequest.getRequestData())));
		} catch (SAXException e) {
			// The root cause carries the parser's specific message; it falls back to the
			// exception's own message when there is none.
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			throw new ValidationException(ErrorCodeEnum.SCHEMA_VALIDATION_FAILED, e,
					rootCause == null ? e.getMessage() : rootCause.getMessage());
		} catch (IOException e) {
			throw new ValidationException(ErrorCodeEnum.SCHEMA_VALIDATION_FAILED, e, e.getMessage());
		}
		return templateMetaData;
	}
}

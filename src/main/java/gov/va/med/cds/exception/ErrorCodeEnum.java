/*
 * Pairs every error with a client message pattern and a logging severity, both fixed when the
 * constant is created and read through the two getters. An exception carries one constant and its
 * string values. AbstractCdsBaseException.getMessage shows only the constant's name and those
 * values, never the pattern. Most constants are ERROR. FATAL marks unconfigured parts such as a
 * logger, correlation service, response, helper or cache, plus a fatal schema validation error and
 * TEMPLATE_ID_NULL. WARNING marks cases where only some facilities, identifiers or data sources
 * fall short.
 */
package gov.va.med.cds.exception;

import gov.va.med.cds.exceptionframework.LoggingSeverity;

/**
 * Every error CDS reports. The client message is a java.text.MessageFormat pattern whose
 * placeholders take the custom message values of the exception, in the order its callers pass
 * them; an apostrophe is written twice. The severity decides how the error is logged and in which
 * part of the error section it is reported.
 */
public enum ErrorCodeEnum {

	/**
	 * Takes one value, the facilities. MessageFormat prints a placeholder that has no argument as
	 * written, so an empty value array leaves "{0}" in the text.
	 */
	ALL_ASSIGNING_FACILITIES_INVALID_IN_FILTER_XML_REQUEST("None of the assigning facilities in the filter request are valid: {0}", LoggingSeverity.ERROR),
	/**
	 * Has no placeholder, so any custom values passed with it are dropped from the client message.
	 */
	ALL_PATIENT_IDS_EXCLUDED("All patient identifiers were excluded by the filter request", LoggingSeverity.ERROR),
	/**
	 * Takes the filter id, then the reason: ["F1", "in use"] gives "Cannot delete filter F1: in
	 * use".
	 */
	CANNOT_DELETE_FILTER("Cannot delete filter {0}: {1}", LoggingSeverity.ERROR),
	CANNOT_FIND_TEMPLATE_VALIDATOR("Cannot find a validator for template {0}", LoggingSeverity.ERROR),
	CANNOT_LOAD_FILTER_SCHEMA_FROM_FILESYSTEM("Cannot load filter schema from the file system: {0}: {1}", LoggingSeverity.ERROR),
	CANNOT_LOAD_FILTER_SCHEMA_FROM_PERSISTENCE("Cannot load filter schema {0} from persistence: {1}", LoggingSeverity.ERROR),
	CANNOT_LOAD_SCHEMA_INTO_TEMPLATE_CACHE("Cannot load schema {0} into the template cache: {1}", LoggingSeverity.ERROR),
	CANNOT_LOAD_TEMPLATE_CACHE("Cannot load the template cache: {0}", LoggingSeverity.ERROR),
	CANNOT_LOAD_TEMPLATE_METADATA("Cannot load the metadata of template {0}: {1}", LoggingSeverity.ERROR),
	CANNOT_PARSE_DATE("Cannot parse the date {0}", LoggingSeverity.ERROR),
	CANNOT_PARSE_TIMEOUT("Cannot parse the timeout: {0}", LoggingSeverity.ERROR),
	CANNOT_SAVE_FILTER_SCHEMA("Cannot save filter schema {0}: {1}", LoggingSeverity.ERROR),
	CANNOT_SAVE_TEMPLATE("Cannot save template {0}: {1}", LoggingSeverity.ERROR),
	CANT_MATCH_TEMPLATE_TO_DELEGATE("No template is configured for the domain entry point {0}", LoggingSeverity.ERROR),
	COULD_NOT_CREATE_A_URL("Could not create a URL from {0}: {1}", LoggingSeverity.ERROR),
	DB_LOGIN_TIMEOUT_NOT_CONFIGURED_AND_NULL("The database login timeout is not configured", LoggingSeverity.FATAL),
	DOC_PARSER_DOM_EXCEPTION("Cannot parse the document: {0}", LoggingSeverity.ERROR),
	EDIPI_PATIENT_ID_MISSING_ASSIGNING_AUTHORITY("The EDIPI patient identifier has no assigning authority", LoggingSeverity.ERROR),
	EDIPI_PATIENT_ID_MISSING_ASSIGNING_FACILITY("The EDIPI patient identifier has no assigning facility", LoggingSeverity.ERROR),
	EDIPI_PATIENT_ID_MISSING_IDENTITY("The EDIPI patient identifier has no identity", LoggingSeverity.ERROR),
	ERROR_ADDING_RESOLVEDIDENTIFIERS_TO_FILTER("Error adding the resolved identifiers to the filter", LoggingSeverity.ERROR),
	ERROR_DELETING_FILTER_DOMAIN_TABLES("Error deleting the filter tables: {0}", LoggingSeverity.ERROR),
	ERROR_MARSHALLING_FILTER_XML("Error reading the filter XML {0}: {1}", LoggingSeverity.ERROR),
	ERROR_VALIDATIING_XML_AGAINST_COMPILED_SCHEMA("Error validating the XML against the compiled schema: {0}", LoggingSeverity.ERROR),
	/**
	 * The FATAL counterpart of the ERROR validation constant just above it, taking the same single
	 * value.
	 */
	FATAL_ERROR_VALIDATIING_XML_AGAINST_COMPILED_SCHEMA("Fatal error validating the XML against the compiled schema: {0}", LoggingSeverity.FATAL),
	FILTER_MEMORY_CACHE_IS_NOT_PROVIDED("The filter memory cache is not provided: {0}", LoggingSeverity.FATAL),
	FILTER_PARSER_DOM_EXCEPTION("Cannot parse the filter XML {0}: {1}", LoggingSeverity.ERROR),
	GUARANTEED_LOGGER_NOT_CONFIGURED_AND_NULL("The guaranteed logger is not configured", LoggingSeverity.FATAL),
	HDRII_CONSTRAINT_VIOLATED("A database constraint was violated: {0}", LoggingSeverity.ERROR),
	/**
	 * Takes three values in order, operation, reason and entry point: ["Create", "timeout",
	 * "PatientAlert"] gives "The Create operation failed: timeout; domain entry point
	 * PatientAlert".
	 */
	HDRII_OPERATION_FAILED("The {0} operation failed: {1}; domain entry point {2}", LoggingSeverity.ERROR),
	HIBERNATE_DELETE_FAILURE("The delete failed: {0}", LoggingSeverity.ERROR),
	/**
	 * A WARNING, while ALL_ASSIGNING_FACILITIES_INVALID_IN_FILTER_XML_REQUEST, where none of the
	 * facilities are valid, is an ERROR.
	 */
	INVALID_ASSIGNING_FACILITIES_IN_FILTER_XML_REQUEST("Invalid assigning facilities in the filter request: {0}", LoggingSeverity.WARNING),
	INVALID_ASSIGNING_FACILITY("Invalid assigning facility {0}", LoggingSeverity.ERROR),
	INVALID_FILTER_SCHEMA("The filter XML is not valid against filter {0}: {1}", LoggingSeverity.ERROR),
	INVALID_OR_UNEXPECTED_QUERY_PARAM("Invalid or unexpected query parameter {0}", LoggingSeverity.ERROR),
	METHOD_NOT_IMPLEMENTED("Method not implemented in {0}", LoggingSeverity.ERROR),
	MISSING_CLINICAL_DATA_RESPONSE_EXCEPTION("No clinical data response is configured in {0}", LoggingSeverity.FATAL),
	MISSING_CONFIGURABLE_PATHWAYS_DATA_RESPONSE_MAP_EXCEPTION("No configurable Pathways data response map is configured in {0}", LoggingSeverity.FATAL),
	MISSING_SCHEMA_JAR("The schema jar of {0} is missing", LoggingSeverity.ERROR),
	/**
	 * Takes two values, what was being assembled and the parent that was not found.
	 */
	MODEL_ASSEMBLER_EXCEPTION_NOT_ALL_RESULTS_ASSEMBLED("Not all results were assembled for {0}: no parent {1}", LoggingSeverity.ERROR),
	MULTIPLE_NATIONAL_IDS_IN_FILTER("The filter has more than one national id: {0}", LoggingSeverity.ERROR),
	NO_EDIPI_REQUESTED("No EDIPI was requested", LoggingSeverity.ERROR),
	NO_ENTRYPOINTS_IN_FILTER("The filter has no entry point filters: {0}", LoggingSeverity.ERROR),
	NO_PATIENT_IDS_REQUESTED("No patient identifiers were requested", LoggingSeverity.ERROR),
	NO_PATIENT_IDS_RESOLVED("No patient identifiers were resolved", LoggingSeverity.ERROR),
	OPERATION_NOT_SUPPORTED("Operation not supported: {0}", LoggingSeverity.ERROR),
	PARAMETER_TRANSFORMER_EXPECTED_ERROR("No parameter transformer for {0}", LoggingSeverity.ERROR),
	PATIENT_ID_CORRELATION_SERVICE_NULL("The patient identifier correlation service is not configured", LoggingSeverity.FATAL),
	PATIENT_ID_MISSING_ASSIGNING_AUTHORITY("The patient identifier has no assigning authority", LoggingSeverity.ERROR),
	PATIENT_ID_MISSING_ASSIGNING_FACILITY("The patient identifier has no assigning facility", LoggingSeverity.ERROR),
	PATIENT_ID_MISSING_IDENTITY("The patient identifier has no identity", LoggingSeverity.ERROR),
	READ_PERSISTENCE_MGR_NO_PERSON_WITH_SITE_ID("No patient identifier for site {0}", LoggingSeverity.WARNING),
	READ_PERSISTENCE_MGR_NULL_PERSON_IDENTIFIERS_LIST("No patient identifiers for {0}", LoggingSeverity.WARNING),
	READ_QUERY_STRATEGY_NULL_FAILURE("No query strategy for template {0} and domain entry point {1}", LoggingSeverity.ERROR),
	READ_REQUEST_ALL_DATASOURCES_FAILED("All data sources failed: {0}", LoggingSeverity.ERROR),
	/**
	 * Takes five values: site, patient, entry point, source, reason. The timeout constant below
	 * takes the same five. Both are WARNING, while READ_REQUEST_ALL_DATASOURCES_FAILED is an
	 * ERROR.
	 */
	READ_REQUEST_DATA_SOURCE_FAILURE("Data source failure at site {0} for patient {1}, domain entry point {2}, source {3}: {4}", LoggingSeverity.WARNING),
	READ_REQUEST_DATA_SOURCE_TIMEOUT("Data source timeout at site {0} for patient {1}, domain entry point {2}, source {3}: {4}", LoggingSeverity.WARNING),
	READ_REQUEST_FILTER_XML_NULL("The filter XML is null", LoggingSeverity.ERROR),
	READ_REQUEST_INPUT_PARAMETERS_NULL("Read request parameters are null or empty: {0}", LoggingSeverity.ERROR),
	READ_REQUEST_PARAMETERS_LENGTH_INVALID("Read request parameters are too long: {0}", LoggingSeverity.ERROR),
	READ_REQUEST_PARAMETER_CONTAINS_CRLF("Read request parameters contain a line break: {0}", LoggingSeverity.ERROR),
	READ_REQUEST_TEMPLATE_ID_INVALID("Invalid template id {0}: {1}", LoggingSeverity.ERROR),
	READ_REQUEST_TEMPLATE_ID_NULL("The template id is null", LoggingSeverity.ERROR),
	READ_REQUEST_WORK_SCHEDULING_EXCEPTION("Cannot schedule the read work: {0}", LoggingSeverity.ERROR),
	READ_REQUEST_WORK_WAIT_INTERRUPTED_EXCEPTION("The wait for the read work was interrupted: {0}", LoggingSeverity.ERROR),
	/**
	 * {1} comes before {0}, so the caller's first value, the template's entry points, prints
	 * second. Each doubled apostrophe prints once, giving "filter's".
	 */
	REQUEST_TYPE_MISMATCH_TEMPLATE_ENTRYPOINT_FILTER_ENTRYPOINT("The filter''s domain entry points {1} are not among the template''s {0}", LoggingSeverity.ERROR),
	/**
	 * Passes the first value through unchanged. MessageFormat does not parse argument text, so
	 * braces or apostrophes inside that value print as they are.
	 */
	ROOT_CAUSE_MSG("{0}", LoggingSeverity.ERROR),
	SAML_TOKEN_FAILED_VALIDATION("The SAML token failed validation at site {0}", LoggingSeverity.ERROR),
	SCHEMA_VALIDATION_FAILED("Schema validation failed: {0}", LoggingSeverity.ERROR),
	SCHEMA_XML_NULL("The XML to sequence is null", LoggingSeverity.ERROR),
	TEMPLATE_HELPER_CONFIGURATION_EXCEPTION("No template helper is configured in {0}", LoggingSeverity.FATAL),
	/**
	 * Same text as READ_REQUEST_TEMPLATE_ID_NULL but FATAL, so the two are logged and reported
	 * differently.
	 */
	TEMPLATE_ID_NULL("The template id is null", LoggingSeverity.FATAL),
	UNABLE_TO_LOAD_SCHEMAS_INTO_CACHE("Unable to load the schemas of {0} into the cache: {1}", LoggingSeverity.ERROR),
	UNABLE_TO_LOAD_SCHEMAS_INTO_RESOURCE("Unable to load schema {0}: {1}", LoggingSeverity.ERROR),
	UNABLE_TO_READ_FILTER_SCHEMA("Unable to read filter schema {0}: {1}", LoggingSeverity.ERROR),
	WRITE_REQUEST_CENSUS_ACK_ALREADY_SENT("The census acknowledgement was already sent", LoggingSeverity.ERROR),
	/**
	 * Takes four values: week start, week end, request and vendor. The next constant takes the
	 * same four in the same order.
	 */
	WRITE_REQUEST_CENSUS_INVALID_START_DATE("Invalid census week {0} to {1}, request {2}, vendor {3}", LoggingSeverity.ERROR),
	WRITE_REQUEST_CENSUS_NO_OF_SEGS_RECEPTION_TIME_EXPIRED("Too many segments or reception time expired for census week {0} to {1}, request {2}, vendor {3}", LoggingSeverity.ERROR),
	/**
	 * Takes week, sent time and segment, yet the segment is printed first: ["W1", "T1", "3"] gives
	 * "Duplicate segment 3 of census week W1, sent T1". The failed-segment constant below uses the
	 * same order.
	 */
	WRITE_REQUEST_CENSUS_SEGMENT_DUPLICATE("Duplicate segment {2} of census week {0}, sent {1}", LoggingSeverity.ERROR),
	WRITE_REQUEST_CENSUS_SEGMENT_FAILED("Segment {2} of census week {0}, sent {1}, failed", LoggingSeverity.ERROR),
	WRITE_REQUEST_CENSUS_STATUS_COMPLETE("Census week {0} is already complete; segment sent {1}", LoggingSeverity.ERROR),
	WRITE_REQUEST_INPUT_PARAMETERS_NULL("Write request parameters are null or empty: {0}", LoggingSeverity.ERROR),
	WRITE_REQUEST_PARAMETERS_LENGTH_INVALID("Write request parameters are too long: {0}", LoggingSeverity.ERROR),
	WRITE_REQUEST_PARAMETER_CONTAINS_CRLF("Write request parameters contain a line break: {0}", LoggingSeverity.ERROR),
	WRITE_REQUEST_SIMPLE_INVALID_TEMPLATE_ID("The template id does not name a write template", LoggingSeverity.ERROR),
	XML_AGGREGATION_FAILED("XML aggregation failed", LoggingSeverity.ERROR),
	XML_AGGREGATION_ZERO_INPUT_SOURCES("XML aggregation has no input documents", LoggingSeverity.ERROR),
	/**
	 * Its three values are separated only by spaces, so empty values leave runs of spaces in the
	 * text.
	 */
	XQUERY_EXPRESSION_EXCEPTION("XQuery sort failed: {0} {1} {2}", LoggingSeverity.ERROR);

	private final String clientMessage;

	private final LoggingSeverity loggingSeverity;

	/**
	 * The pattern is stored as given and not checked here, so a malformed pattern only shows up
	 * when it is formatted.
	 */
	private ErrorCodeEnum(String clientMessage, LoggingSeverity loggingSeverity) {
		this.clientMessage = clientMessage;
		this.loggingSeverity = loggingSeverity;
	}

	/**
	 * Returns the raw pattern, in which placeholders and doubled apostrophes stay as written until
	 * MessageFormat applies the custom values.
	 */
	public String getClientMessage() {
		return clientMessage;
	}

	public LoggingSeverity getLoggingSeverity() {
		return loggingSeverity;
	}
}

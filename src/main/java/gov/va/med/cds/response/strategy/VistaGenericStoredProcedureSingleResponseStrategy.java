/*
 * Builds a single genericObservation result from VistA stored-procedure output. formatResponse
 * joins the record strings and then picks a processing step from the request's additional
 * parameters. It runs a JSONPath filter when the command is json and the entry filter has a query.
 * It runs an XML-to-JSON conversion when the domain is configured as xml and toJson is true. The
 * processed text, or the raw joined text when processing yields none, becomes the observation
 * value under a patient identity and an optional facility.
 */
package gov.va.med.cds.response.strategy;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.filter.ParameterMapInterface;
import gov.va.med.cds.filter.QueryParameter;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.util.StringUtils;

public class VistaGenericStoredProcedureSingleResponseStrategy implements VistaGenericStoredProcedureSingleResponseStrategyInterface {
    private static final String RESULTS = "results";
    private static final String GENERIC_OBSERVATION = "genericObservation";
    private static final String PATIENT = "patient";
    private static final String IDENTIFIER = "identifier";
    private static final String IDENTITY = "identity";
    private static final String ASSIGNING_FACILITY = "assigningFacility";
    private static final String OBSERVATION_VALUE = "observationValue";
    private static final String DOMAIN = "domain";
    private static final String COMMAND = "command";
    private static final String JSON_TYPE = "json";
    /**
     * Both strategies are set through setters, and each is used only on its own branch of
     * formatResponse.
     */
    private VistaGenericStoredProcedureJsonResponseStrategy jsonFilterStrategy;
    private VistaGenericStoredProcedureXmlResponseStrategy xmlToJsonStrategy;
    
    
    /**
     * Keyed by uppercased domain name; a value of xml makes the XML-to-JSON branch possible.
     */
    @Resource(name="linkDomainToResponseTypeOfRPC")
    private Map<String, String> linkDomainToResponseTypeOfRPC;
    
    public void setLinkDomainToResponseTypeOfRPC(Map<String, String> linkDomainToResponseTypeOfRPC) {
        this.linkDomainToResponseTypeOfRPC = linkDomainToResponseTypeOfRPC;
    }
    
    /* (non-Javadoc)
     * @see gov.va.med.cds.response.strategy.VistaGenericStoredProcedureSingleResponseStrategyInterface#formatResponse(java.util.List, java.lang.String, gov.va.med.cds.filter.EntryFilterInterface, java.lang.String)
     */
    @Override
    public Element formatResponse(List<String> records, String patientId, EntryFilterInterface entryFilter, String siteId) throws Exception {
        
        // Records are concatenated without separators into one payload.
        StringBuffer sbValue = new StringBuffer();

        for (String value : records) {
            sbValue.append(value);
        }
        
        String filteredResponse = null;
        
        ParameterMapInterface parameterMap = entryFilter.getAdditionalParametersMap();
        // The command parameter and its value must be present; the domain parameter is optional,
        // but when present it must have a value.
        QueryParameter<?> commandParam = parameterMap.getParameterValue(COMMAND);
        String requestType = (String) commandParam.getValue();
        
        QueryParameter<?> domainParam = parameterMap.getParameterValue(DOMAIN);
        String domain = null;
        String mandatoryResponseTypeForThisDomain = null;
            
        if(domainParam != null) {
            domain = (String) domainParam.getValue();
            mandatoryResponseTypeForThisDomain = linkDomainToResponseTypeOfRPC.get(domain.toUpperCase());
        }
        
        // The JSON branch wins whenever it applies, so the xml branch runs only for other commands
        // or when no JSONPath query text is set. Example: command xml, with a domain whose
        // uppercased name maps to xml and toJson true, gives the converted JSON.
        if (requestType.equals(JSON_TYPE) && StringUtils.hasText(entryFilter.getJsonPathQuery())) {
            filteredResponse = jsonFilterStrategy.processJsonFilter(sbValue.toString(), entryFilter);
        } else if (StringUtils.hasText(domain) && mandatoryResponseTypeForThisDomain != null && mandatoryResponseTypeForThisDomain.equals("xml")) {
            QueryParameter<?> toJsonParam = parameterMap.getParameterValue("toJson");
            String convertToJson = (toJsonParam != null) ? (String) toJsonParam.getValue() : null;
            // Any toJson value other than the exact string true leaves filteredResponse null, so
            // the raw payload is used.
            if("true".equals(convertToJson)) {          
                filteredResponse = xmlToJsonStrategy.convertToJson(sbValue.toString());
            }
        }
        Element results = DocumentHelper.createElement(RESULTS);
        results.addElement(GENERIC_OBSERVATION);
        results.element(GENERIC_OBSERVATION).addElement(PATIENT).addElement(IDENTIFIER).addElement(IDENTITY).addText(patientId);
        // assigningFacility is added only when the site id is non-empty.
        if(StringUtils.hasLength(siteId)) {
            results.element(GENERIC_OBSERVATION).element(PATIENT).element(IDENTIFIER).addElement(ASSIGNING_FACILITY).addText(siteId);
        }
        // Output that is empty or only whitespace falls back to the raw concatenated payload.
        results.element(GENERIC_OBSERVATION).addElement(OBSERVATION_VALUE).addText(StringUtils.hasText(filteredResponse)?filteredResponse:sbValue.toString());
        return results;

    }

    /* (non-Javadoc)
     * @see gov.va.med.cds.response.strategy.VistaGenericStoredProcedureSingleResponseStrategyInterface#formatResponse(java.util.List, java.lang.String, java.lang.String)
     */
    @Override
    public Element formatResponse(List<String> records, String patientId, String siteId) throws Exception {
        // This overload builds nothing and returns null; only the entry-filter overload produces a
        // result.
        return null;
    }


    public void setJsonFilterStrategy(VistaGenericStoredProcedureJsonResponseStrategy jsonFilterStrategy) {
        this.jsonFilterStrategy = jsonFilterStrategy;
    }


    public void setXmlToJsonStrategy(VistaGenericStoredProcedureXmlResponseStrategy xmlToJsonStrategy) {
        this.xmlToJsonStrategy = xmlToJsonStrategy;
    }
}

package gov.va.med.cds.response.strategy;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Interface for any strategy class to handle response blobs for differing data
 * domains. Each strategy will handle the formating of the response blob differently
 * based on the format of the data.
 */
public interface VistaStoredProcedureResponseStrategyInterface {

    /**
     * Method transforms a blob response and creates a xml response for the service via a strategy
     * @param resultList send in response blob
     * @param domainEntryPoint
     * @param templateId
     * @return org.dom4j.Element containing well formed xml response
     * @throws Exception
     */
    public Element formatResponse(List<Map<String, Object>> resultList, String domainEntryPoint, String templateId) throws Exception;

}

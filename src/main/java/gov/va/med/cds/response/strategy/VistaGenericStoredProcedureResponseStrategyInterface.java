/*
 * Contract for turning VistA stored-procedure record strings, a template id and a site id into an
 * XML element.
 */
package gov.va.med.cds.response.strategy;

import java.util.List;

import org.dom4j.Element;

public interface VistaGenericStoredProcedureResponseStrategyInterface {
    public Element formatResponse(List<String> records, String templateId, String siteId) throws Exception;
}

/*
 * Extends the generic stored-procedure response contract with an overload that also takes the
 * request's entry filter and a patient id.
 */
package gov.va.med.cds.response.strategy;

import gov.va.med.cds.filter.EntryFilterInterface;

import java.util.List;

import org.dom4j.Element;

public interface VistaGenericStoredProcedureSingleResponseStrategyInterface extends VistaGenericStoredProcedureResponseStrategyInterface {
    public Element formatResponse(List<String> records, String patientId, 
            EntryFilterInterface entryFilter, String siteId) throws Exception;

}

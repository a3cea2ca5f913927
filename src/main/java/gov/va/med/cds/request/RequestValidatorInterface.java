package gov.va.med.cds.request;

import gov.va.med.cds.clinicaldata.TemplateMetaDataInterface;

/**
 * Defines methods used to validate a CDS request.
 */
public interface RequestValidatorInterface {

    /**
     * Checks a read template id and returns its template metadata.
     */
    public TemplateMetaDataInterface validateReadTemplateId(final String aTemplateId);

    public TemplateMetaDataInterface validateWriteRequest(final WriteRequestInterface aWriteRequest);

}

package gov.va.med.cds.request;

/**
 * Java Management Extensions (JMX) interface to allow midstream adjustment of request processing configuration
 * parameters.
 */
public interface ResponseValidatorMBeanInterface {

    /**
     * @return boolean
     */
    public abstract boolean isValidateReadResponseXML();

    /**
     * @param aValidate_Input_XML
     */
    public abstract void setValidateReadResponseXML(boolean aValidate_Input_XML);

}

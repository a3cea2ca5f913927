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
     * @param aValidateReadResponseXML
     */
    public abstract void setValidateReadResponseXML(boolean aValidateReadResponseXML);

}

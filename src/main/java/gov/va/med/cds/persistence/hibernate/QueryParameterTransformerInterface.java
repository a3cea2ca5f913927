package gov.va.med.cds.persistence.hibernate;

import java.util.Map;

/**
 * Defines methods for transforming the value of a parameter and setting it in its query parameter data structure.
 * 
 */
public interface QueryParameterTransformerInterface
{
	/**
	 * Returns a transformed version of the Object passed in the retun type does not have to be the same
	 * as the passed parameter type.
	 * 
	 * @param value parameter to be transformed
	 * 
	 * @return Transformed version of the passed object parm.
	 */
	Object transform(final Object value);
	
	/**
	 * Returns a transformed version of the String passed in. The return type does not have to be the same
	 * as the passed parameter type. This method will generally be used by transformers that use the 
	 * JaxBMarshallerUnmarshaller interface.
	 * 
	 * @param value parameter to be transformed
	 * 
	 * @return Transformed version of the parm passed. 
	 */
	Object transform(final String value);

	/**
	 * Transforms the value passed to it and sets it into its parameter aggregator object.
	 * 
	 * @param parameterName the name of the parameter to set
	 * @param value The object to transform that will be put in the parameter object map
	 * @param parameterMap Map that will hold parameters.
	 * 
	 */
	void transformAndSetParameter(final String parameterName, final Object value, final Map<String, Object> parameterMap);
}

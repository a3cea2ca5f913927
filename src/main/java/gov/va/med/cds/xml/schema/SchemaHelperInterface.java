package gov.va.med.cds.xml.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.validation.Validator;

import org.eclipse.xsd.XSDSchema;

/**
 * Gives access to validation and the symbol map for one compiled template schema.
 */
public interface SchemaHelperInterface 
{
	/**
	 * @return an XML Schema validator which uses a schema created from a collection of XML Schema files
	 */
	public Validator getValidator();
	
	/**
	 * @return the set containing Complex Types, Model Group Definitions and Individual Elements or Attributes
	 */
	public Map<String,List<String>> getSymbolMap();

	/**
	 * Returns the EMF models, one for each schema file that was loaded.
	 */
	public ArrayList<XSDSchema> getXsdSchemasList();

}

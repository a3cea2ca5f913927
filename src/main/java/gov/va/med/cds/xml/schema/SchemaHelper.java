package gov.va.med.cds.xml.schema;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.template.SchemaResourceResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDModelGroupDefinition;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This implementation has two aspects
 * 1. Create a 'symbol map'
 * 2. Provide a validator for an XML instance document against a CDS template schema
 * 
 * The implementation of both of these elements require that the schema jar is decompressed.
 * In introducing an implementation which supports validation the list of XML Schema files needs 
 * to be provided to an XML Parser with the support for incorporating multiple xsd files into 
 * a compiled schema object.  This schema object will be used by any Parser implementation which
 * supports schema validation.
 * 
 *
 */
public class SchemaHelper implements SchemaHelperInterface
{
	/**
	 * The static block below registers the "xsd" extension once per class load, before any XSD
	 * resource is loaded.
	 */
	private Log logger = LogFactory.getLog(SchemaHelper.class);

	static {
		// register the XSD resource factory for the "xsd" extension
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("xsd", new XSDResourceFactoryImpl());
 	}
	
	private Map<String,List<String>> elementMap = null;
	
	/**
	 * The compiled validation schema built from all XSD files of the schema jar
	 */
	private Schema compiledSchema = null;
	
	/**
	 * The name of the schema
	 */
	private String schemaName = null;
	
	/**
	 * Consists of many schema resources and the import/include symbol resolution implementation
	 */
	private SchemaResourceResolver schemaResourceResolver = null;
	
	/**
	 * The loaded EMF XSD models of the schema files
	 */
	private ArrayList<XSDSchema> xsdSchemasList = null;

	/**
	 * Constructor which will read a schema jar and create a local hashmap to load this schema.  It will also 
	 * perform some post-processing on the schema to map the schema.
	 * @throws SchemaException if the schema jar is missing or cannot be loaded
	 */
	public SchemaHelper(Blob aSchemaJar,String aSchemaName) throws SchemaException {
		// The name is set first so that both error paths can report it.
		schemaName = aSchemaName;
		
		if (null != aSchemaJar) {
			try {
				schemaResourceResolver = new SchemaResourceResolver(aSchemaJar);
				setupSymbolMap();
				createCompiledSchema();
			} catch(Exception e) {
				// Any failure while resolving, mapping or compiling becomes one schema exception
				// that keeps only the cause's message.
				throw new SchemaException(ErrorCodeEnum.UNABLE_TO_LOAD_SCHEMAS_INTO_RESOURCE,schemaName,e.getMessage());
			}
			if (logger.isDebugEnabled()) logger.debug("Loaded compiledSchema " + schemaName);
		} else {
			throw new SchemaException(ErrorCodeEnum.MISSING_SCHEMA_JAR,schemaName);
		}

	}

	/**
	 * Loads every schema file into an EMF model and adds its types and groups to the symbol map.
	 */
	private void setupSymbolMap() throws Exception {
		Map<String,InputSource> schemaInputSourceMap = null;
		try {
			elementMap = new HashMap<String,List<String>>();
			
			schemaInputSourceMap = schemaResourceResolver.getSchemaMap();
			Map<String, Object> options = new HashMap<String, Object>();
			options.put("ENCODING", "UTF-8");
			
			String activeSchemaName = null;
			XSDResourceImpl xsdResource = null;
			URI uri = null;
			InputSource inputSourceSchema = null;
			XSDSchema xsdSchema = null;
			xsdSchemasList = new ArrayList<XSDSchema>();
			
			// Map iteration order decides both the order of xsdSchemasList and which entry wins
			// when two files define the same uppercased key.
			for (Map.Entry<String,InputSource> entry : schemaInputSourceMap.entrySet()) {
				inputSourceSchema = entry.getValue();
				activeSchemaName = entry.getKey();
				uri = URI.createURI(activeSchemaName);
				xsdResource = new XSDResourceImpl();
				
				xsdResource.setURI(uri);
				xsdResource.load(inputSourceSchema, options);
				xsdSchema = xsdResource.getSchema();
				xsdSchemasList.add(xsdSchema);
				mapTemplateSchema(xsdSchema);
			}
		}
		finally {
			// The schema input sources are closed even when loading fails part way through.
			releaseSchemaInputSources(schemaInputSourceMap);
		}
	}
	
	/**
	 * Closes the byte and character streams of all schema input sources.
	 * @param aSchemaInputSourceMap
	 */
	private void releaseSchemaInputSources(Map<String,InputSource> aSchemaInputSourceMap) 
	{
		InputSource inputSourceSchema = null;
		InputStream inputStream = null;
		Reader reader = null;
		
		// Close failures are only logged at debug level, so one bad stream does not keep the
		// others open.
		for (Map.Entry<String,InputSource> entry : aSchemaInputSourceMap.entrySet()) 
		{
			inputSourceSchema = entry.getValue();
			if (null != inputSourceSchema) 
			{
				inputStream = inputSourceSchema.getByteStream();
				reader = inputSourceSchema.getCharacterStream();
				
				if (null != inputStream) {
					try {
						inputStream.close();
						inputStream = null;
					} catch (IOException ioe) {
						if (logger.isDebugEnabled()) logger.debug("Problem closing inputStream");
					} finally {
						inputStream = null;
					}
				}
				
				if (null != reader) {
					try {
						reader.close();
						reader = null;
					} catch (IOException ioe) {
						if (logger.isDebugEnabled()) logger.debug("Problem closing reader");
					} finally {
						reader = null;
					}
				}
			}
		}
	}

	private void createCompiledSchema() throws Exception 
	{
		// compile all schema sources into one validation schema
		// Builds one schema from every source, using the resolver so imports and includes between
		// files resolve within the jar.
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

		LocalErrorHandler localErrorHandler = new LocalErrorHandler();
		factory.setErrorHandler(localErrorHandler);
		
		factory.setResourceResolver(schemaResourceResolver);
		compiledSchema = factory.newSchema(schemaResourceResolver.getSchemaSource());
		
		// The handler keeps only the last error or fatal error, and that is the one thrown.
		if (localErrorHandler.parseException != null)
		{
			throw localErrorHandler.parseException;
		}
	}
	
	/**
	 * @return the map containing Complex Types, Model Group Definitions and Individual Elements or Attributes that can appear from a parsing of a schema.
	 */
	public Map<String,List<String>> getSymbolMap() {
		return elementMap;
	}

	/**
	 * @return an XML Schema validator which uses a schema created from a collection of XML Schema files
	 */
	public Validator getValidator() 
	{
		// A new validator each call, so a caller's validator is never shared with others.
		return compiledSchema.newValidator();
	}
	
	/**
	 * Accessor for the in-memory models of the XSD files
	 */
	public ArrayList<XSDSchema> getXsdSchemasList() 
	{
		return xsdSchemasList;
	}

	/**
	 * Keys are "namespace.name" in upper case; a type without a namespace gets the key prefix
	 * "NULL.".
	 */
	private void mapTemplateSchema(XSDSchema aSchema) 
	{
		List types = aSchema.getTypeDefinitions();
		for (Object type : types) {
			XSDTypeDefinition typedef = (XSDTypeDefinition) type;
			if (typedef instanceof XSDComplexTypeDefinition) {
				String classKey = typedef.getTargetNamespace() + "."
				+ typedef.getName();
				List<String> memberList = new ArrayList<String>();
				if (logger.isDebugEnabled()) logger.debug("adding " + classKey.toUpperCase() + " to the symbol map.");
				elementMap.put(classKey.toUpperCase(), memberList);
				XSDComplexTypeDefinition cType = (XSDComplexTypeDefinition) typedef;
				
				// value is to be used in a processParent call to determine whether or not 
				// a process needs to be executed
				Object baseTypeObj = cType.getBaseType();
				
				// parent members are only added for types not derived by restriction
				if (!cType.getDerivationMethod().getName().equals("restriction")) 
				{
					processParent(baseTypeObj, memberList);
				}
				listAttributes(cType, memberList);
				// Attributes come before elements in each member list, and parent members come
				// first.
				listContents(cType, memberList);
			}
		}
		List groups = aSchema.getModelGroupDefinitions();
		for (Object group : groups) {
			XSDModelGroupDefinition groupdef = (XSDModelGroupDefinition) group;
			String classKey = groupdef.getTargetNamespace() + "."
			+ groupdef.getName();
			List<String> memberList = new ArrayList<String>();
			if (logger.isDebugEnabled()) logger.debug("adding " + classKey.toUpperCase() + " to the symbol map.");
			elementMap.put(classKey.toUpperCase(), memberList);
			XSDModelGroup modelGroup = groupdef.getModelGroup();
			listModelGroup(modelGroup, memberList);
		}
	}

	private void listContents(XSDComplexTypeDefinition aXSDComplexTypeDefinition, List aMemberList) 
	{
		Object contentObj = aXSDComplexTypeDefinition.getContent();
		if (contentObj != null) 
		{
			if (contentObj instanceof XSDParticle) 
			{
				XSDParticle content = (XSDParticle) contentObj;
				Object modContent = content.getContent();
				if (modContent instanceof XSDModelGroup) 
				{
					listModelGroup(modContent, aMemberList);
				}
			}
		}
	}

	private void listModelGroup(Object aModelGroupObject, List aMemberList) 
	{
		XSDModelGroup modelContent = (XSDModelGroup) aModelGroupObject;
		List modelContents = modelContent.getParticles();
		for (Object partObj : modelContents) 
		{
			if (partObj instanceof XSDParticle) 
			{
				XSDParticle particle = (XSDParticle) partObj;
				Object decObj = particle.getContent();
				if (decObj instanceof XSDElementDeclaration) {
					XSDElementDeclaration declaration = (XSDElementDeclaration) decObj;
					String declarationName = declaration.getName();
					
					// strip underscores from the element name
					declarationName = StringUtils.remove(declarationName, "_");
					
					if (declarationName != null) {
						if (logger.isDebugEnabled()) logger.debug("adding " + declarationName + " to the symbol set.");
						String declarationTypeName = declaration.getType().getName();
						String declarationTypeTargetNamespace = declaration.getType().getTargetNamespace();
						String elementType = declarationTypeName == null ? "" : declarationTypeName.toUpperCase();
						// Types from the W3C schema namespace, and types without a namespace, get
						// no namespace prefix; a built-in string type yields "name/STRING".
						if ((declarationTypeName != null) && (declarationTypeTargetNamespace != null) && (!declarationTypeTargetNamespace.toUpperCase().contains("W3.ORG"))) {
							elementType = declarationTypeTargetNamespace.toUpperCase() + "." + elementType;
						}
						aMemberList.add(aMemberList.size(), declarationName + "/" + elementType);
					} else {
						declarationName = declaration.getResolvedElementDeclaration().getName();
						if (logger.isDebugEnabled()) logger.debug("adding resolved name " + declarationName + " to the symbol set.");
						String declarationTypeName = declaration.getResolvedElementDeclaration().getType().getName();
						String declarationTypeTargetNamespace = declaration.getResolvedElementDeclaration().getType().getTargetNamespace();
						String elementType = declarationTypeName == null ? "" : declarationTypeName.toUpperCase();
						if ((declarationTypeName != null) && (declarationTypeTargetNamespace != null) && (!declarationTypeTargetNamespace.toUpperCase().contains("W3.ORG"))) {
							elementType = declarationTypeTargetNamespace.toUpperCase() + "." + elementType;
						}
						aMemberList.add(aMemberList.size(), declarationName + "/" + elementType);
					}
				}
				else if (decObj instanceof XSDModelGroup) 
				{
					listModelGroup(decObj, aMemberList);
				} else if (decObj instanceof XSDModelGroupDefinition) {
					listModelGroupDefinition(decObj, aMemberList);
				}
			}
		}
	}

	private void listModelGroupDefinition(Object aXSDModelGroupDefinition, List aMemberList) 
	{
		XSDModelGroupDefinition modelGroupDefinition = (XSDModelGroupDefinition) aXSDModelGroupDefinition;
		XSDModelGroupDefinition realGroupDefinition = modelGroupDefinition.getResolvedModelGroupDefinition();
		// Group references are listed by their resolved group name in upper case, without a type
		// suffix.
		aMemberList.add(realGroupDefinition.getName().toUpperCase());
	}

	private void listAttributes(XSDComplexTypeDefinition aXSDComplexTypeDefinition, List aMemberList) 
	{
		String attributeName = null;
		List attributes = aXSDComplexTypeDefinition.getAttributeUses();
		for (Object attrib : attributes) {
			XSDAttributeUse attribute = (XSDAttributeUse) attrib;
			// Attribute names are uppercased, unlike element names, which keep their case.
			attributeName = attribute.getAttributeDeclaration().getName().toUpperCase();
			
			// strip underscores from the attribute name
			attributeName = StringUtils.remove(attributeName, "_");
			
			aMemberList.add(attributeName);
		}
	}

	private void processParent(Object aBaseTypeObject, List aMemberList) 
	{
		if (aBaseTypeObject != null) {
			if (aBaseTypeObject instanceof XSDComplexTypeDefinition) {
				XSDComplexTypeDefinition type = (XSDComplexTypeDefinition) aBaseTypeObject;
				// The walk stops at anyType, the root of every complex type.
				if ("anyType".equals(type.getName())) {
					return;
				}
				listAttributes(type, aMemberList );
				listContents(type, aMemberList);
				Object parent = type.getBaseType();
				processParent(parent, aMemberList);
			}
		}
	}
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
  
		buffer.append("Schema: " + schemaName + "\n");
		
		if (elementMap != null)
		{
			List<String> sortedKeys = new ArrayList<String>(elementMap.keySet());
			Collections.sort(sortedKeys);
			
			for(String key : sortedKeys)
			{
				// Clone before sorting so that the underlying elements will not be tampered with
				List<String> sortedAttributes = new ArrayList<String>(elementMap.get(key));
				Collections.sort(sortedAttributes);
				
				buffer.append("  " + key + ": ");
				boolean first = true;
				for(String attribute : sortedAttributes)
				{
					if (first)
					{
						first = false;
					}
					else
					{
						buffer.append(", ");
					}
					buffer.append(" " + attribute);				
				}
				buffer.append("\n");
			}
		}

		return buffer.toString();
	}
	
	/**
	 * Records validation errors while the schema is compiled rather than stopping at the first;
	 * warnings are only logged.
	 */
	private class LocalErrorHandler extends DefaultHandler implements ErrorHandler
	{
		public SchemaValidationException parseException = null;
		
		public void error(SAXParseException e) throws SAXException {
			parseException = 
				new SchemaValidationException(ErrorCodeEnum.ERROR_VALIDATIING_XML_AGAINST_COMPILED_SCHEMA, e, e.getMessage());
		}

		public void fatalError(SAXParseException e) throws SAXException {
			parseException = 
				new SchemaValidationException(ErrorCodeEnum.FATAL_ERROR_VALIDATIING_XML_AGAINST_COMPILED_SCHEMA, e, e.getMessage());
		}

		public void warning(SAXParseException e) throws SAXException 
		{
			if (logger.isWarnEnabled())
			{
				logger.warn("A problem occurred when validating an xml instance against a compiledSchema", e);
			}
		}
	}
}

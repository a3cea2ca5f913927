package gov.va.med.cds.template;

import gov.va.med.cds.exceptionframework.ExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;

/**
 * Reads every entry of a schema deployment jar into memory. It serves the .xsd contents by name as
 * Source arrays for schema compilation, as a map, and through resolveResource for imports.
 */
public class SchemaResourceResolver implements LSResourceResolver {
	
	/**
	 * One buffer is shared by all instances and threads. Each read and copy of a chunk is
	 * synchronized on it so concurrent resolvers do not mix bytes.
	 */
	final static int BUFF_SIZE = 100000;
	final static byte[] buffer = new byte[BUFF_SIZE];
	Hashtable<String, JarEntry> jarEntries = null;
	/**
	 * Keys are entry names with the .xsd suffix cut off, e.g. "Common.xsd" is stored as "Common".
	 * Entries of other types are not stored here.
	 */
	Hashtable<String, byte[]> jarEntryStreams = null;
	/**
	 * Holds the last .xsd entry whose cut name starts with "template". It stays null if there is
	 * none, and then getSchemaSource throws NullPointerException.
	 */
	byte[] schema = null;
	
	public byte[] getSchema() {
		return schema;
	}

	/**
	 * Constructor.
	 * @param aJar serial blob of the deployment jar file.
	 * @throws Exception problem with reading the blob or resolving the resources.
	 */
	public SchemaResourceResolver (Blob aJar) throws Exception {
		JarInputStream jarInputStream = null;
		InputStream inputStream = null;
		
		try {
			inputStream = aJar.getBinaryStream();
			jarInputStream = new JarInputStream(inputStream);
			resolveSchemas(jarInputStream);
		} finally {
			if (jarInputStream != null) {
				try {
					jarInputStream.close();
					jarInputStream = null;
				} finally {
					jarInputStream = null;
				}
			}
			
			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} finally {
					inputStream = null;
				}
			}
		}
	}
	
	/**
	 * Constructor.
	 * @param aJarInputStream open and readable Jar file stream.
	 */
	public SchemaResourceResolver (JarInputStream aJarInputStream) {
		// The caller keeps ownership of the stream; this constructor does not close it.
		resolveSchemas(aJarInputStream);
	}
	
	
	/**
	 * Resolves the schemas in the deployment jar, loading them into data structures
	 * for use by this resolver when XML is generated.
	 * @param aJarInputStream open and readable Jar file stream.
	 */
	private void resolveSchemas(JarInputStream aJarInputStream) {
		jarEntries = new Hashtable<String, JarEntry>();
		jarEntryStreams = new Hashtable<String, byte[]>();
		JarEntry jarEntry = null;
		String entryName = null;
		byte[] jarEntryByteArray = null;
		int amountRead = 0;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			while ((jarEntry = aJarInputStream.getNextJarEntry()) != null) {
				entryName = jarEntry.getName();
				jarEntries.put(entryName, jarEntry);
				byteArrayOutputStream = null;
				if (!jarEntry.isDirectory()) {
					byteArrayOutputStream = new ByteArrayOutputStream();
					while (true) {
						synchronized(buffer) {
							// read returns -1 at the end of the current entry, not at the end of
							// the whole jar.
							amountRead = aJarInputStream.read(buffer);
							if (amountRead == -1) {
								break;
							}
							byteArrayOutputStream.write(buffer, 0, amountRead);
						}
					}
					jarEntryByteArray = byteArrayOutputStream.toByteArray();
					if (entryName.endsWith(".xsd")) {
						// Cuts at the first ".xsd" in the name.
						entryName = entryName.substring(0, entryName.indexOf(".xsd"));
						jarEntryStreams.put(entryName, jarEntryByteArray);
						if (entryName.startsWith("template")) {
							// A later matching entry overwrites an earlier one.
							schema = jarEntryByteArray;
						}
					}
				}
			}
		} catch (IOException e) {
			// A read failure stops the scan; entries read before it stay in the maps.
			ExceptionHandler.handleException(e, null, null, null);
		}
	}
	

	/**
	 * Returns the entry schema source used for XML generation.
	 * @return the entry schema source.
	 */
	public Source getSchemaSource() {
		return new StreamSource(new ByteArrayInputStream(getSchema()));
	}
	
	
	/**
	 * returns an array of Source objects; these represent the schemas in the Jar file.
	 * They must be returned in the correct order because of dependencies between them.
	 * @return array of Source object schema definitions.
	 */
	public Source[] getSchemaSources() {
		// Requires Basedatatypes, Common and a "template/" entry; without any of them the
		// ByteArrayInputStream constructor below throws NullPointerException.
		Source[] schemaSources = new Source[jarEntryStreams.size()];
		ByteArrayInputStream byteArrayInputStream = null;
		byte[] jarBytes = null;
		int index = 0;
		// Get a local copy of the hash table one schema at a time.
		Hashtable<String, byte[]> localJarEntryStreams = new Hashtable<String, byte[]>();
		// Works on a copy so the removals below leave jarEntryStreams whole for getSchemaMap and
		// resolveResource.
		Enumeration<String> jarKeys = jarEntryStreams.keys();
		while (jarKeys.hasMoreElements()) {
			String key = jarKeys.nextElement();
			localJarEntryStreams.put(key, jarEntryStreams.get(key));
		}

		// Pick out the names of the schemas we need to use in specific arrangements.
		byte[] basedatatypes = localJarEntryStreams.remove("Basedatatypes");
		byte[] common = localJarEntryStreams.remove("Common");
		byte[] patient = localJarEntryStreams.remove("Patient");
		// Removed from the copy so the entry schema is not also placed among the middle schemas.
		byte[] entrySchema = obtainEntrySchema(localJarEntryStreams);
		
		// Build the schema sources array.
		byteArrayInputStream = new ByteArrayInputStream(basedatatypes);
		// Final order: Basedatatypes, Common, the remaining schemas, Patient if present, and the
		// entry schema last.
		schemaSources[index++] = new StreamSource(byteArrayInputStream);

		byteArrayInputStream = new ByteArrayInputStream(common);
		schemaSources[index++] = new StreamSource(byteArrayInputStream);

		// Remaining schemas follow Hashtable enumeration order, which has no defined sequence.
		Enumeration<byte[]> jarEnum = localJarEntryStreams.elements();
		while (jarEnum.hasMoreElements()) {
			jarBytes = jarEnum.nextElement();
			byteArrayInputStream = new ByteArrayInputStream(jarBytes);
			schemaSources[index++] = new StreamSource(byteArrayInputStream);
		}

		// Patient is optional; the array size already counts it only when it was present.
		if (patient != null) {
			byteArrayInputStream = new ByteArrayInputStream(patient);
			schemaSources[index++] = new StreamSource(byteArrayInputStream);
		}

		byteArrayInputStream = new ByteArrayInputStream(entrySchema);
		schemaSources[index++] = new StreamSource(byteArrayInputStream);
		
		return schemaSources;
	}
	
	
	/**
	 * Returns the schemas residing in the Hibernate blob as a Map<String, InputSource>, 
	 * where the the key is the schema name (without its .xsd extension).
	 * @return Map of schema definitions.
	 */
	public Map<String, InputSource> getSchemaMap() {
		Map<String, InputSource> schemaMap = new HashMap<String, InputSource>();
		InputSource schemaInputSource = null;
		String key = null;
		Enumeration<String> jarKeys = jarEntryStreams.keys();
		while (jarKeys.hasMoreElements()) {
			key = jarKeys.nextElement();
			// Each call builds new streams, so the map can be read from the start every time it is
			// requested.
			schemaInputSource = obtainSchemaInputSource(jarEntryStreams.get(key));
			schemaMap.put(key, schemaInputSource);
		}
		return schemaMap;
	}

	private InputSource obtainSchemaInputSource(byte[] aEntrySchema) {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(aEntrySchema);
		StreamSource schemaSource = new StreamSource(byteArrayInputStream);
		// A StreamSource built from a stream alone has no system id, public id or reader, so only
		// the byte stream carries content.
		InputSource schemaInputSource = new InputSource(schemaSource.getSystemId());
		schemaInputSource.setByteStream(schemaSource.getInputStream());
		schemaInputSource.setCharacterStream(schemaSource.getReader());
		schemaInputSource.setPublicId(schemaSource.getPublicId());
		return schemaInputSource;
	}

	private byte[] obtainEntrySchema(Hashtable<String, byte[]> localJarEntryStreams) {
		Enumeration<String> jarKeys = localJarEntryStreams.keys();
		while (jarKeys.hasMoreElements()) {
			String key = jarKeys.nextElement();
			// Returns the first match in enumeration order; null when no key starts with
			// "template/".
			if (key.startsWith("template/")) {
				return localJarEntryStreams.remove(key);
			}
		}
		return null;
	}
	
	
	/** 
	 * Resolves schema resources by looking up the namespace URI among the schemas
	 * loaded from the jar.
	 * @see org.w3c.dom.ls.LSResourceResolver#resolveResource(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 * @param type
	 * @param namespaceURI
	 * @param publicId
	 * @param systemId
	 * @param baseURI
	 * @return the resolved input, or null if no schema matches the namespace URI.
	 */
	@Override
	public LSInput resolveResource(String type, String namespaceURI, String publicId,
			String systemId, String baseURI) {
		SchemaLSInput newLSInput = null;
		ByteArrayInputStream byteArrayInputStream = null;
		// The lookup uses the namespace URI, so a schema is found only when its cut entry name
		// equals that namespace string exactly.
		byte[] schemaBytes = jarEntryStreams.get(namespaceURI);
		if (schemaBytes != null) {
			byteArrayInputStream = new ByteArrayInputStream(schemaBytes);
			// Each call wraps a new stream over the stored bytes, so repeated resolutions of one
			// schema each read from the start.
			newLSInput = new SchemaLSInput(publicId, systemId, baseURI, byteArrayInputStream, null);
		}
	    return newLSInput;
	} 
	
	/**
	 * Plain holder for LSInput fields. resolveResource sets only the byte stream; the character
	 * stream and string data stay null.
	 */
	class SchemaLSInput implements LSInput {
		protected String publicId = null;
		protected String systemId = null;
		protected String baseSystemId = null;
		protected InputStream byteStream = null;
		protected Reader charStream = null;
		protected String data = null;
		protected String encoding = null;
		protected boolean certifiedText = false;
		
		public SchemaLSInput(String aPublicId, String aSystemId, String aBaseSystemId, InputStream aByteStream, String aEncoding) {
			publicId = aPublicId;
			systemId = aSystemId;
			baseSystemId = aBaseSystemId;
			byteStream = aByteStream;
			encoding = aEncoding;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#getBaseURI()
		 */
		@Override
		public String getBaseURI() {
			return baseSystemId;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#getByteStream()
		 */
		@Override
		public InputStream getByteStream() {
			return byteStream;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#getCertifiedText()
		 */
		@Override
		public boolean getCertifiedText() {
			return certifiedText;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#getCharacterStream()
		 */
		@Override
		public Reader getCharacterStream() {
			return charStream;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#getEncoding()
		 */
		@Override
		public String getEncoding() {
			return encoding;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#getPublicId()
		 */
		@Override
		public String getPublicId() {
			return publicId;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#getStringData()
		 */
		@Override
		public String getStringData() {
			return data;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#getSystemId()
		 */
		@Override
		public String getSystemId() {
			return systemId;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#setBaseURI(java.lang.String)
		 */
		@Override
		public void setBaseURI(String aBaseURI) {
			baseSystemId = aBaseURI;			
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#setByteStream(java.io.InputStream)
		 */
		@Override
		public void setByteStream(InputStream aByteStream) {
			byteStream = aByteStream;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#setCertifiedText(boolean)
		 */
		@Override
		public void setCertifiedText(boolean aCertifiedText) {
			certifiedText = aCertifiedText;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#setCharacterStream(java.io.Reader)
		 */
		@Override
		public void setCharacterStream(Reader aCharacterStream) {
			charStream = aCharacterStream;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#setEncoding(java.lang.String)
		 */
		@Override
		public void setEncoding(String aEncoding) {
			encoding = aEncoding;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#setPublicId(java.lang.String)
		 */
		@Override
		public void setPublicId(String aPublicId) {
			publicId = aPublicId;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#setStringData(java.lang.String)
		 */
		@Override
		public void setStringData(String aStringData) {
			data = aStringData;
		}

		/* (non-Javadoc)
		 * @see org.w3c.dom.ls.LSInput#setSystemId(java.lang.String)
		 */
		@Override
		public void setSystemId(String aSystemId) {
			systemId = aSystemId;
		}
		
		
	}


}

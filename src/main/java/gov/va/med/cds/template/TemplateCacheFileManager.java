/*
 * Keeps templates on disk and reloads them into a TemplateCacheInterface. A save, done only when
 * persist is true, writes the jar bytes under a VDM subdirectory of the generator's search path,
 * then writes a properties .meta file for the template in the search path directory. A load finds
 * .meta files, either all those below the search path or the one named by a template id, and fills
 * a fresh TemplateMetaData from each. It then adds the bytes of the jar named by the file property
 * and passes the metadata to loadSchemaIntoCache. The search path generator must be set before any
 * save or load, and a save parses its path as a URL.
 */
package gov.va.med.cds.template;

import gov.va.med.cds.clinicaldata.Operation;
import gov.va.med.cds.clinicaldata.TemplateMetaData;
import gov.va.med.cds.clinicaldata.TemplateMetaDataInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.tfs.util.TemplateMetaDataHelper;
import gov.va.med.cds.util.SearchPathGeneratorInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.FileCopyUtils;

public class TemplateCacheFileManager implements
                TemplateCachePersistenceInterface {

	private Log logger = LogFactory.getLog(TemplateCacheFileManager.class); 

	/**
	 * Resolves both the .meta file patterns under the search path and the jar: patterns that list
	 * a template jar's .xsd entries.
	 */
	private PathMatchingResourcePatternResolver pathResolver = new PathMatchingResourcePatternResolver();
	/**
	 * Null until set; save and load both call getSearchPath on it, so it must be set before either
	 * runs.
	 */
	private SearchPathGeneratorInterface searchPathGenerator = null;

	/**
	 * False by default, so saves do nothing until setPersist(true); loads never check it.
	 */
	private boolean persist = false;


	/**
	 * Set to TRUE if templates should be persisted after they are uploaded.
	 * Templates are persisted to a local file path as defined by the 
	 * {@see SearchPathGeneratorInterface#getSearchPath()}. 
	 * @param persist
	 */
	public void setPersist(boolean persist) {
		this.persist = persist;
	}

	/**
	 * Set this generator to use to identify a location used to persist templates.
	 * @param searchPathGenerator
	 */
	public void setSearchPathGenerator(
			SearchPathGeneratorInterface searchPathGenerator) {
		this.searchPathGenerator = searchPathGenerator;
	}

	@Override
	/**
	 * {@inheritDoc TemplateCachePersistanceInterface#saveTemplateMetaDataToPersistence(TemplateMetaDataInterface)}
	 * Note that this only occurs if {@see #setPersist(boolean)} has been set to TRUE.
	 */
	public void saveTemplateMetaDataToPersistence (TemplateMetaDataInterface aTemplateMetaData) {

		// With persisting off the method returns before any validation or write, so it cannot
		// throw.
		if (! persist)
			return;

		String writeCdsVdm = aTemplateMetaData.getWriteCdsVdm ();
		// The VDM name becomes a directory in the jar path, so it must be a single path segment:
		// v1 passes, while a/b, a\b, . and .. are rejected. A null name skips this check.
		if (writeCdsVdm != null && ! isSinglePathSegment (writeCdsVdm)) {
			IllegalArgumentException e = new IllegalArgumentException ("Invalid write CDS VDM directory name: " + writeCdsVdm);
			throw new TemplateCacheException (ErrorCodeEnum.CANNOT_SAVE_TEMPLATE, e, "Invalid write CDS VDM directory name: " + writeCdsVdm, e.getMessage ());
		}

		// Example: search path file:/base, VDM v1 and template name Lab Result give
		// file:/base/v1/Lab_Result.jar with a / separator. Only the name goes through
		// makeFileName, and the .jar suffix is appended before that call, so the extension is
		// kept.
		String newJarName = searchPathGenerator.getSearchPath() + File.separatorChar + writeCdsVdm + File.separatorChar +
				makeFileName (aTemplateMetaData.getTemplateName () + ".jar");

		byte[] templateJar = aTemplateMetaData.getTemplateJar ();

		FileOutputStream fos = null;
		URL url = null;
		try {
			// Parsing fails unless the search path starts with a protocol; getFile then drops it,
			// turning file:/base/v1/Lab_Result.jar into the local path /base/v1/Lab_Result.jar.
			url = new URL (newJarName);
		} catch (MalformedURLException e) {
			throw new TemplateCacheException (ErrorCodeEnum.CANNOT_SAVE_TEMPLATE, e, "Malformed URL : " + newJarName, e.getMessage ());
		}

		String fileName = url.getFile ();

		File newJarFile = new File (fileName);

		try {
			// createNewFile does not make directories, so the VDM directory must already exist or
			// the IOException is wrapped below; the file is created even when there are no bytes
			// to write.
			if (! newJarFile.exists ())
				newJarFile.createNewFile ();

			// With null or empty bytes nothing is written, so an existing jar keeps its old
			// content and a new one stays empty; otherwise FileOutputStream truncates and replaces
			// it.
			if (templateJar != null && templateJar.length > 0) {
			    fos = new FileOutputStream (newJarFile);
			    fos.write(templateJar);
			    fos.flush ();
			}

			if (logger.isDebugEnabled ())
				logger.debug ("File path: " + newJarName);

		} catch ( FileNotFoundException e ) {
			throw new TemplateCacheException (ErrorCodeEnum.CANNOT_SAVE_TEMPLATE, e, "Could not find the file: " + newJarName, e.getMessage ());
		} catch ( IOException e ) {
			throw new TemplateCacheException (ErrorCodeEnum.CANNOT_SAVE_TEMPLATE, e, "Could not find the file: " + newJarName, e.getMessage ());
		} finally {
			// The stream is closed on every path, and a close failure is reported as its own
			// TemplateCacheException.
			if ( null != fos ) {
				try {
					fos.close ();
					fos = null;
				} catch ( IOException e ) {
					throw new TemplateCacheException (ErrorCodeEnum.CANNOT_SAVE_TEMPLATE, e, "Problem closing the stream for : " + newJarName, e.getMessage ());
				} finally {
					fos = null;
				}
			}
		}

		// The .meta file is written only after the jar step succeeds, and loads find templates
		// only through .meta files, so a failed jar write adds no .meta for a load to find.
		saveMetaData (aTemplateMetaData, newJarFile);
	}

	/**
	 * Writes the template's properties with Properties.store and no header comment; the file
	 * property holds the jar's plain path, which resolveMetaData turns back into a file URL.
	 */
	private void saveMetaData (TemplateMetaDataInterface templateMetaData, File newJarFile) {

		Properties metaProps = null;
		FileOutputStream fos = null;

		String metaFilePath = null;

		try {
			metaProps = getMetaDataProperties (templateMetaData, newJarFile.getPath ());
			// The .meta file goes two levels up, beside the VDM directory, and is named by the
			// template id, which is the name a load by id looks for: /base/vdm/T.jar of id I gives
			// /base/I.meta.
			metaFilePath = newJarFile.getParentFile ().getParent () + File.separator + makeFileName (templateMetaData.getTemplateId ()) + ".meta";
			fos = new FileOutputStream (metaFilePath);
			metaProps.store (fos, null);
		} catch (FileNotFoundException e) {
			throw new TemplateCacheException (ErrorCodeEnum.CANNOT_SAVE_TEMPLATE, e, "Failed to save the metaFile: " + metaFilePath, e.getMessage ());
		} catch (IOException e) {
			throw new TemplateCacheException (ErrorCodeEnum.CANNOT_SAVE_TEMPLATE, e, "Failed to save the metaFile: " + metaFilePath, e.getMessage ());
		} finally {
			if ( null != fos ) {
				try {
					fos.close ();
				} catch ( IOException e ) {
					throw new TemplateCacheException (ErrorCodeEnum.CANNOT_SAVE_TEMPLATE, e, "Problem closing the stream for meta file : " + metaFilePath, e.getMessage ());
				}
			}
		}
	}



	@Override
	/**
	 * {@inheritDoc TemplateCachePersistanceInterface#loadAllTemplatesIntoCache(TemplateCacheInterface)}
	 */
	public final void loadAllTemplatesIntoCache (TemplateCacheInterface aTemplateCache)  throws TemplateCacheException{
		// A null id makes the shared loader take every .meta file below the search path.
		loadTemplateCacheFromPersistence (aTemplateCache, null);
	}

	@Override
	public final void loadTemplateIntoCache (TemplateCacheInterface aTemplateCache, String aTemplateId)
						throws TemplateCacheException {
		loadTemplateCacheFromPersistence (aTemplateCache, aTemplateId);
	}

	/**
	 * Load persisted templates into the template cache; all of them when no templateId is given.
	 * 
	 * @param templateCache
	 * @param aTemplateId
	 * @throws TemplateCacheException
	 */
	public void loadTemplateCacheFromPersistence (TemplateCacheInterface templateCache, String aTemplateId)  throws TemplateCacheException{

		Resource [] metaResources = null;

		// A null id loads everything; any other id loads only the template whose .meta file
		// carries that id as its name.
		if (aTemplateId == null) {

			// No templateId, then get all the meta data resources.
			metaResources = findMetaResourcesFromDefaultSearchPath (metaResources);
		} else {

			// Load only a template that has the specified templateId.
			metaResources = findMetaResourcesFromSpecificTemplateId (aTemplateId, metaResources);
		}
		
		try {
			// An IOException that loadEachResourceIntoTemplateCache does not wrap itself, such as
			// one from getURL on a meta resource, is wrapped here with the COULD_NOT_CREATE_A_URL
			// code.
			loadEachResourceIntoTemplateCache (templateCache, metaResources);
		} catch (IOException e) {
			throw new TemplateCacheException (ErrorCodeEnum.COULD_NOT_CREATE_A_URL, e, "Failed to create a resource URL while trying to create an error message.", e.getMessage ());
		}
	}

	private void loadEachResourceIntoTemplateCache (TemplateCacheInterface templateCache, Resource[] metaResources) throws IOException {

		String absolutePath = null;
		String templateFilePath = null;
		Resource [] schemaResources = null;
		TemplateMetaDataInterface metaData;
		// A new TemplateMetaData for each .meta file keeps one template's values out of the next;
		// resolveMetaData fills it and returns the jar's file URL.
		for ( Resource metaResource : metaResources ) {
			metaData = new TemplateMetaData ();
			absolutePath = resolveMetaData (metaResource.getURL ().toString (), metaData);

			// A null or empty jar URL skips that .meta file without an error.
			if (null != absolutePath && 0 < absolutePath.length ()) {

				templateFilePath = TEMPLATE_RESOURCE_PATH_PREFIX + absolutePath + TEMPLATE_RESOURCE_PATH_SUFFIX;

				try {
					// The resolved schema resources are used only in the debug and error messages
					// below; the cache itself gets the jar bytes.
					schemaResources = pathResolver.getResources (templateFilePath);
				} catch (IOException e) {
					throw new TemplateCacheException (ErrorCodeEnum.CANNOT_LOAD_SCHEMA_INTO_TEMPLATE_CACHE, e, "Couldn't resolve template paths using: " + templateFilePath, e.getMessage ());
				}
				if ( logger.isDebugEnabled ()) {
					String msg = "about to load schema resource: " + schemaResources [0].getURL ();
					logger.debug(msg);
				}

				try {
					// The cache builds the template's schema from the jar's bytes.
					metaData.setTemplateJar (FileCopyUtils.copyToByteArray (new URL (absolutePath).openStream ()));
					// An IOException from opening the jar or from the cache building the schema is
					// wrapped with CANNOT_LOAD_SCHEMA_INTO_TEMPLATE_CACHE.
					templateCache.loadSchemaIntoCache (metaData);
				} catch (IOException e) {
					throw new TemplateCacheException (ErrorCodeEnum.CANNOT_LOAD_SCHEMA_INTO_TEMPLATE_CACHE, e, "Failed to load template schema from path: " + schemaResources [0].getURL (), e.getMessage ());
				}
			}
		}
	}

	private Resource[] findMetaResourcesFromSpecificTemplateId (
			String aTemplateId, Resource[] metaResources) {
		
		String searchPath = searchPathGenerator.getSearchPath () + "/" + aTemplateId + ".meta";
		return findMetaResourcesFromSpecificSearchPath (searchPath, metaResources);
		
	}

	private Resource[] findMetaResourcesFromSpecificSearchPath(
			String searchPath, Resource[] metaResources) {

		try {
			metaResources = pathResolver.getResources (searchPath);
		} catch (IOException e) {
			throw new TemplateCacheException (ErrorCodeEnum.CANNOT_LOAD_SCHEMA_INTO_TEMPLATE_CACHE, e, "Couldn't get template meta data resources using: " +  searchPath, e.getMessage ());
		}			
		
		return metaResources;
		
	}	
	
	private Resource[] findMetaResourcesFromDefaultSearchPath (Resource[] metaResources) {
		try {
			metaResources = pathResolver.getResources (searchPathGenerator.getSearchPath () + TEMPLATE_SEARCH_PATH_SUFFIX);
		} catch (IOException e) {
			throw new TemplateCacheException (ErrorCodeEnum.CANNOT_LOAD_SCHEMA_INTO_TEMPLATE_CACHE, e, "Couldn't get template meta data resources using: " + searchPathGenerator.getSearchPath () + TEMPLATE_SEARCH_PATH_SUFFIX, e.getMessage ());
		}
		return metaResources;
	}

	/**
	 * True only when the name has no / or \ and is not . or .., so it names exactly one directory
	 * below the search path.
	 */
	private boolean isSinglePathSegment (String name) {
		return name.indexOf ('/') < 0 && name.indexOf ('\\') < 0 && ! ".".equals (name) && ! "..".equals (name);
	}

	/**
	 * Example: Lab Result/v1.jar becomes Lab_Result_v1.jar, with each disallowed character mapped
	 * to one underscore.
	 */
	private String makeFileName (String templateName) {

		// Allow nothing but alphabetic characters and numbers in the file name, A-Z, a-z, 0-9, '.', '-', '_'
		return templateName.replaceAll ("[^-.a-zA-Z_0-9]", "_");
	}

	/**
	 * Each key written here is read back under the same name by resolveMetaData.
	 */
	private Properties getMetaDataProperties (TemplateMetaDataInterface metaData, String jarPath) {

		Properties metaProps = new Properties ();

		metaProps.setProperty ("file", jarPath);
		metaProps.setProperty ("id", metaData.getTemplateId ());
		String encodedVhimVersions = "";
		String [] vhimVersions = metaData.getVhimVersions ();
		// VHIM versions are joined with a comma and space: 1.0 and 2.0 give "1.0, 2.0", and an
		// empty array gives an empty string.
		if (vhimVersions.length > 0) {
			encodedVhimVersions = vhimVersions [0];

			for (int i = 1; i < vhimVersions.length; i++) {
				encodedVhimVersions += ", " + vhimVersions [i];
			}
		}
		metaProps.setProperty ("vhimVersion", encodedVhimVersions);

		Collection<String> entryPoints = TemplateMetaDataHelper.getEntryPoints (metaData.getDomainEntryPoints ());
		// entryPoint is left out when the helper returns null; otherwise it is stored in the
		// collection's toString() form.
		if (null != entryPoints) {
			metaProps.setProperty ("entryPoint", entryPoints.toString ());
		}
		metaProps.setProperty  ("name", metaData.getTemplateName ());
		// The operation is stored by enum constant name so that Operation.valueOf can rebuild it
		// on load.
		metaProps.setProperty ("requestType", metaData.getOperation ().name ());
		metaProps.setProperty ("description", metaData.getTemplateDescription ());
		return metaProps;
	}

	/**
	 * Retrieve the meta data for the jar file containing the template being managed.
	 * @param templatePropFileName URL of the meta data property file
	 * @param aTemplateMetaData meta data object filled from the property file
	 * @return the URL of the template jar file
	 */
	private String resolveMetaData (String templatePropFileName, TemplateMetaDataInterface aTemplateMetaData) {

		String resourceFile = null;
		InputStream propInputStream = null;
		File templatePropFile;
		try {
			// Only the file part of the meta URL is used, so the .meta file is read as a local
			// file.
			templatePropFile = new File (new URL (templatePropFileName).getFile ());
		} catch (MalformedURLException e) {
			throw new TemplateCacheException (ErrorCodeEnum.COULD_NOT_CREATE_A_URL, e, "Couldn't create a URL from: " + templatePropFileName, e.getMessage ());
		}
		Properties templateProps = new Properties ();
		try {
			propInputStream = new FileInputStream (templatePropFile);
			templateProps.load (propInputStream);
		} catch (FileNotFoundException e) {
			throw new TemplateCacheException (ErrorCodeEnum.CANNOT_LOAD_SCHEMA_INTO_TEMPLATE_CACHE, e, "Failure loading property file for meta data: " + templatePropFileName, e.getMessage ());
		} catch (IOException e) {
			throw new TemplateCacheException (ErrorCodeEnum.CANNOT_LOAD_SCHEMA_INTO_TEMPLATE_CACHE, e, "Failure loading property file for meta data: " + templatePropFileName, e.getMessage ());
		} catch (IllegalArgumentException e) {
			// Properties.load throws IllegalArgumentException for a malformed Unicode escape in
			// the file.
			throw new TemplateCacheException (ErrorCodeEnum.CANNOT_LOAD_SCHEMA_INTO_TEMPLATE_CACHE, e, "Problem with the meta data property file format for file: " + templatePropFile + ". Probably due to a uuencoding problem in its content.", e.getMessage ());
		} finally {
			if ( null != propInputStream ) {
				try {
					propInputStream.close ();
				} catch (IOException e) {
					throw new TemplateCacheException (ErrorCodeEnum.CANNOT_LOAD_SCHEMA_INTO_TEMPLATE_CACHE, e, "Failure property file stream for meta data: " + templatePropFileName, e.getMessage ());
				}
			}
		}
		try {
			// This builds a file URL with no host: /base/v1/Lab_Result.jar becomes
			// file:/base/v1/Lab_Result.jar, the form the caller opens and places behind jar:.
			resourceFile = new URL ("file", null, templateProps.getProperty ("file")).toExternalForm ();
		} catch (MalformedURLException e) {
			throw new TemplateCacheException (ErrorCodeEnum.COULD_NOT_CREATE_A_URL, e, "Couldn't create a URL from the meta data property : " + templateProps.getProperty ("file"), e.getMessage ());
		}
		aTemplateMetaData.setTemplateId (templateProps.getProperty ("id"));
		String [] vhimVersions = TemplateMetaDataHelper.buildVhimVersions (templateProps.getProperty ("vhimVersion"));
		aTemplateMetaData.setVhimVersions (vhimVersions);
		aTemplateMetaData.setDomainEntryPoints (TemplateMetaDataHelper.buildEntryPoints (templateProps.getProperty ("entryPoint")));
		aTemplateMetaData.setTemplateName (templateProps.getProperty ("name"));
		// Operation.valueOf throws IllegalArgumentException for an unknown name, or
		// NullPointerException when requestType is missing, and neither is caught here.
		aTemplateMetaData.setOperation (Operation.valueOf (templateProps.getProperty ("requestType")));
		aTemplateMetaData.setTemplateDescription (templateProps.getProperty ("description"));
		return resourceFile;
	}

}

package gov.va.med.cds.filter;

import gov.va.med.cds.clinicaldata.FilterMetaData;
import gov.va.med.cds.clinicaldata.FilterMetaDataInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exceptionframework.ExceptionHandler;
import gov.va.med.cds.tfs.util.FilterMetaDataHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Simulated filter service implementation for testing. It uses properties
 * files to determine filter identifiers, vhim versions, and the location
 * of the filter schema, which is read from the file system.
 * 
 */
public class FilterServiceSimulator 
  implements FilterServiceInterface
{
  /**
   * Keyed by the "id" property of each loaded .meta file. Loading another file with the same id
   * replaces the earlier entry, and the map is never cleared between loads.
   */
  private Map<String, Properties> filterMetaDataMap =
    new HashMap<String, Properties>();

  /**
   * @param aFilterId - filterId
   * @return the File associated with the filter xsd
   *         or null if no xsd file for the
   *         filter id can be found or if the path to the xsd file
   *         file is null or empty
   */
  private File getFilterXsdFile(String aFilterId)
  {
    File file = null;
    Properties properties = filterMetaDataMap.get(aFilterId);

    if (null != properties) {
      String filePath = properties.getProperty("file");

      if (null != filePath && 0 < filePath.length()) {
        // Backslashes are turned into the platform separator so that paths written with Windows
        // separators in a .meta file still resolve on other systems.
        filePath = filePath.replace('\\', File.separatorChar);

        // Assume we'll get a FileNotFoundException if
        // the file can't be found...
        file = new File(filePath);
      }
    }

    return file;
  }

  private String getXsdFromFile(File file)
  {
    InputStream is = null;
    byte[] bytes;

    try {
      is = new FileInputStream(file);

      // Get the size of the file
      long length = file.length();

      // Create the byte array to hold the data
      bytes = new byte[(int) length];

      // Read in the bytes
      int offset = 0;
      int numRead = 0;
      // A read may return fewer bytes than asked for, so offset accumulates partial reads. For
      // example, a 10-byte file read as 6 and then 4 bytes ends with offset 10. A read of -1 means
      // end of stream and stops the loop early.
      while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
        offset += numRead;
      }

      // Ensure all the bytes have been read in
      if (offset < bytes.length) {
        // The file ended before file.length() bytes arrived. The catch below rethrows this as a
        // schema-load failure.
        throw new IOException("Could not completely read file " + file.getName());
      }

      // Close the input stream and return bytes
      is.close();
    } catch (IOException e) {
      // Every IOException, from opening the file as well as from a short read, surfaces as a
      // FilterServiceException carrying the schema-load error code.
      throw new FilterServiceException(
          ErrorCodeEnum.CANNOT_LOAD_FILTER_SCHEMA_FROM_FILESYSTEM,
          e,
          new String[] {
              "Couldn't create a File from the filter file path: " + file.getAbsolutePath(),
              e.getMessage()});
    } finally {
      // The stream is closed again here to cover the paths where an exception skipped the close in
      // the try block. Closing a FileInputStream that is already closed has no effect.
      if (is != null) {
        try {
          is.close();
          is = null;
        } catch (IOException e) {
          e.printStackTrace();
          is = null;
        } catch (Throwable e) {
          is = null;
          throw e;
        }
      }
    }

    // Decodes with the platform default charset.
    return new String(bytes);
  }

  /**
   * @see gov.va.med.cds.filter.FilterServiceInterface#getFilterMetaData(String)
   */
  public FilterMetaDataInterface getFilterMetaData(String aFilterId)
  {
    // Stays null when no .meta file with this id was loaded.
    FilterMetaDataInterface metaData = null;
    Properties metaProps = filterMetaDataMap.get(aFilterId);

    if (null != metaProps) {
      metaData = new FilterMetaData();
      metaData.setFilterId(metaProps.getProperty("id"));
      metaData.setVhimVersions(
          FilterMetaDataHelper.buildVhimVersions(
              metaProps.getProperty("vhimVersion")));
      metaData.setEntryFilters(
          FilterMetaDataHelper.buildEntryFilters(
              metaProps.getProperty("entryPoint")));
      metaData.setFilterDescription(metaProps.getProperty("description"));
      // Every simulated filter is reported as ACTIVE, whatever its properties say.
      metaData.setStatus("ACTIVE");

      File xsdFile = getFilterXsdFile(aFilterId);
      if (xsdFile == null) {
        throw new FilterServiceException(ErrorCodeEnum.CANNOT_LOAD_FILTER_SCHEMA_FROM_FILESYSTEM, null,
            aFilterId, "its .meta file names no filter schema file");
      }
      // The schema is read from the file system on every call and is not cached.
      String xsd = getXsdFromFile(xsdFile);
      metaData.setFilterSchema(xsd);
    }

    return metaData;
  }

  /**
   * @see gov.va.med.cds.filter.FilterServiceInterface#getVhimVersions()
   */
  public Collection<String> getVhimVersions()
  {
    Collection<String> vhimVersions = new ArrayList<String>();

    for (Map.Entry<String, Properties> entry : filterMetaDataMap.entrySet()) {
      Properties props = entry.getValue();

      String vhimVersion = props.getProperty("vhimVersion");

      // The contains check removes duplicate versions and keeps first-seen order. Missing or empty
      // versions are left out.
      if (null != vhimVersion && 0 < vhimVersion.length() && !vhimVersions.contains(vhimVersion)) {
        vhimVersions.add(vhimVersion);
      }
    }

    return vhimVersions;
  }

  /**
   * Does nothing.
   * @see gov.va.med.cds.filter.FilterServiceInterface#initialize()
   */
  public void initialize()
  {}

  /**
   * Method to load .meta files into an in-memory map for testing purposes.
   * Expects to find the following attributes in the test properties:
   *   path - path to a .meta file or a directory of .meta files,
   *   loadTestFilters - whether to include testOnly filters
   *  
   * @param testProperties properties for configuring 
   * data types to return.
   * The path can be either a single file or a directory 
   * containing zero or more .meta files.
   * @throws IOException 
   */
  public synchronized void setTestFilters(Properties testProperties)
    throws IOException
  {
    try {
      // When no path is given, the current directory is scanned. Test-only filters are excluded
      // unless loadTestFilters is "true".
      String path = testProperties.getProperty("path", ".");
      boolean loadTestFilters = Boolean.parseBoolean(
        testProperties.getProperty("loadTestFilters", "false"));
      File dir = new File(path);

      // A path that does not exist leaves the map as it is, with no error.
      if (!dir.exists()) {
        return;
      }

      if (dir.isFile()) {
        // Only a single file:
        loadFilterMetaDataIntoMap(dir, loadTestFilters);
      } else {
        // Only regular files ending in ".meta" directly inside the directory are loaded.
        // Subdirectories are not searched.
        File[] files = dir.listFiles(new FileFilter() {
          public boolean accept(File pathname)
          {
            return pathname.isFile() && pathname.getName().endsWith(".meta");
          }});
        // listFiles gives no ordering guarantee, so when two files share an id, the one that wins
        // is not fixed.
        for (int i = 0; i < files.length; i++) {
          loadFilterMetaDataIntoMap(files[i], loadTestFilters);
        }
      }
    } catch (RuntimeException exception) {
      // Only runtime exceptions go to the handler. An IOException from loading a file propagates
      // to the caller.
      ExceptionHandler.handleException(exception, null, null, null);
    }
  }

  private void loadFilterMetaDataIntoMap(File filterPropFile, boolean loadTestFilters)
    throws IOException
  {
    FileInputStream propInputStream = null;

    try {
      propInputStream = new FileInputStream(filterPropFile);

      Properties filterProps = new Properties();
      filterProps.load(propInputStream);
      propInputStream.close();

      boolean testonly = Boolean.parseBoolean(
        filterProps.getProperty("testOnly", "false"));
      // A filter marked testOnly=true is stored only when test filters were requested.
      if (loadTestFilters || !testonly) {
        filterMetaDataMap.put(filterProps.getProperty("id"), filterProps);
      }
    } finally {
      if (propInputStream != null) {
        try {
          propInputStream.close();
          propInputStream = null;
        } catch (IOException e) {
          e.printStackTrace();
          propInputStream = null;
        } catch (Throwable e) {
          propInputStream = null;
          throw e;
        }
      }
    }
  }

  /**
   * @see gov.va.med.cds.filter.FilterServiceInterface#getActiveFilterIds(String)
   */
  public Collection<String> getActiveFilterIds(String aVhimVersion)
    throws FilterServiceException
  {
    Collection<String> filterIds = new ArrayList<String>();

    for (Map.Entry<String, Properties> entry : filterMetaDataMap.entrySet()) {
      if (aVhimVersion.equals(entry.getValue().getProperty("vhimVersion"))) {
        String filterId = entry.getKey();
        filterIds.add(filterId);
      }
    }

    return filterIds;
  }

  public boolean isAlive()
  {
    // The simulator always reports itself as alive.
    return true;
  }
}

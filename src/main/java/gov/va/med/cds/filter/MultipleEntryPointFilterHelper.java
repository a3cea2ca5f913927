/*
 * Splits a filter XML document that holds entryPointFilter elements for several domain entry
 * points into one pretty-printed filter per entry point, and looks up template ids and service
 * delegates by entry point name. The three maps are injected through setters and must be set
 * before the lookup or conversion methods run, or those calls throw NullPointerException.
 * Conversion reuses one parsed document: each round attaches one entry point's nodes, serializes
 * the document, then detaches them again, so the add, print, remove order matters.
 */
package gov.va.med.cds.filter;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.internal.ClinicalDataServiceSynchronousInternalInterface;
import gov.va.med.cds.request.ValidationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class MultipleEntryPointFilterHelper
{
  /**
   * getEntryPoint takes only the first match, so for a document with several entry points it
   * returns the first domainEntryPoint in document order.
   */
  private static final String XPATH_DOMAIN_ENTRY_POINT = "/filter:filter/entryPointFilter//domainEntryPoint";
  private Log logger = LogFactory.getLog(MultipleEntryPointFilterHelper.class);
  
  /**
   * Filter id to its configured entry point names; the list order sets the order of the converted
   * filters.
   */
  private Map<String, List<String>> multipleEntryPointFilterId;
  /**
   * getTemplateId returns null for an entry point that has no entry here.
   */
  private Map<String, String> filterDomainEntryPointToTemplateId;
  /**
   * An entry point with no key, or with a null value, makes the delegate lookup throw
   * ValidationException.
   */
  private Map<String, List<ClinicalDataServiceSynchronousInternalInterface>> filterEntryPointDelegateMap;
 
  public  String getTemplateId(String domainEntryPoint)
  {
     return this.filterDomainEntryPointToTemplateId.get(domainEntryPoint);
  }
  
  /**
   * Converting multiple entry point filter into single entry point filter.
   * @param afilterRequest
   * @param aFilterId
   * @return List<SingleEntryPointFilterInfo>  list of single entry point filter with each element representing one entry point.
   */
    public  List<SingleEntryPointFilterInfo> convertMultipleEntryPointFilterToSingleEntryPointFilter(String afilterRequest, String aFilterId)
    {
      Document filterDocument = getDocument(afilterRequest); // orig filterRequest document;
      List<SingleEntryPointFilterInfo> singleEntryPointFilterInfoList = new ArrayList<SingleEntryPointFilterInfo>();
      // aFilterId must be a key of multipleEntryPointFilterId; otherwise entryPoints is null and
      // the size call below throws NullPointerException.
      List<String> entryPoints = multipleEntryPointFilterId.get(aFilterId);
      Element rootElement = filterDocument.getRootElement();
      // One node list per configured entry point, at the same index as in entryPoints.
      List<Node>[] entryPointFilterNodes = new LinkedList[entryPoints.size()];
      for (int loopCounter = 0; loopCounter < entryPoints.size() ; loopCounter++ ) {
        entryPointFilterNodes[loopCounter] = new LinkedList<Node>();
      }
      // Each entryPointFilter goes to the node list of its own entry point, wherever that stands in
      // the configured list; one whose entry point is not configured stays in the document, so
      // every output holds it.
      for (Element element : new ArrayList<Element>(rootElement.elements("entryPointFilter"))) {
        // Each entryPointFilter must contain a domainEntryPoint descendant. Example: entryPoints
        // [A, B] and elements B1, A1, B2 give slot lists [A1] and [B1, B2].
        int slot = entryPoints.indexOf(element.selectSingleNode(".//domainEntryPoint").getText());
        if (slot >= 0) {
          // Detaching leaves the base document with only the shared content plus any unconfigured
          // entry points.
          entryPointFilterNodes[slot].add(element.detach());
        }
      }
      for (int loopCounter = 0; loopCounter < entryPoints.size() ; loopCounter++ ) {
        SingleEntryPointFilterInfo singleEntryPointFilterInfo = new SingleEntryPointFilterInfo();
        // Skipping empty slots keeps createSingleEntryPointFilter from calling get(0) on an empty
        // list. With entryPoints [A, B, C] and no C elements, two filters are returned.
        if (entryPointFilterNodes[loopCounter].size()==0) {
          continue;
        }
        filterDocument = createSingleEntryPointFilter(entryPointFilterNodes[loopCounter], filterDocument, singleEntryPointFilterInfo);
        // The document is serialized before the nodes are removed, so the string captures this
        // entry point's nodes only.
        singleEntryPointFilterInfo.setSingleEntryPointFilter(prettyPrint(filterDocument));
        singleEntryPointFilterInfoList.add(singleEntryPointFilterInfo);
        // Without this removal the next round's output would also contain this entry point's
        // nodes.
        filterDocument = removeNodesFromDocument(entryPointFilterNodes[loopCounter], filterDocument); 
        }
    return singleEntryPointFilterInfoList; 
}
    
    private String prettyPrint(Document aFilterDocument)
    {
      
      OutputFormat outputFormat = OutputFormat.createPrettyPrint();
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      try {
        XMLWriter xmlWriter  = new XMLWriter(byteArrayOutputStream,outputFormat);
    
        xmlWriter.write(aFilterDocument);

      } catch (UnsupportedEncodingException e) {
        // Both failure paths map to the same error code, and the cause is not passed on.
        throw new ValidationException(ErrorCodeEnum.FILTER_PARSER_DOM_EXCEPTION);
      } catch (IOException e) {
        throw new ValidationException(ErrorCodeEnum.FILTER_PARSER_DOM_EXCEPTION);
      }
      // Decoded as UTF-8, matching the writer's default output encoding.
      return new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
    }
    private Document createSingleEntryPointFilter(List<Node> aNodeList, Document aFilterDocument, SingleEntryPointFilterInfo aSingleEntryPointFilterInfo)
    {
      for (Node node: aNodeList) {
        // add appends each node after the existing root children, so the entry filters follow the
        // shared content in the output.
        aFilterDocument.getRootElement().add(node);
      }
      // The entry point is read from the first of the nodes just added.
      aSingleEntryPointFilterInfo.setDomainEntryPoint(aNodeList.get(0).selectSingleNode(".//domainEntryPoint").getText());
      return aFilterDocument;
    }
    
    public  List<ClinicalDataServiceSynchronousInternalInterface> getClinicalDataSynchronousServiceFromEntryPointFilterMap(String entryPoint)
    {
      if (logger.isDebugEnabled()) {
        logger.debug("Obtaining service delegates for entry point: "
            + entryPoint);
      } 
      if (this.filterEntryPointDelegateMap.get(entryPoint) == null) {
        throw new ValidationException(
            ErrorCodeEnum.CANT_MATCH_TEMPLATE_TO_DELEGATE,
            entryPoint);
      }
      return this.filterEntryPointDelegateMap.get(entryPoint);
    }
    private Document removeNodesFromDocument(List<Node> aNodeList, Document aFilterDocument)
    {
      for (Node node: aNodeList) {
        aFilterDocument.getRootElement().remove(node);
      }
      return aFilterDocument;
    }
    private String getEntryPoint(Document aFilterDocument)
    {
      // Throws NullPointerException when no domainEntryPoint matches.
      return aFilterDocument.selectSingleNode(XPATH_DOMAIN_ENTRY_POINT).getText(); 
    }
    public String getEntryPoint(String aFilterRequest) 
    {
      return getEntryPoint(getDocument(aFilterRequest)); 
    }
    public Document getDocument(String aFilterRequest) 
      throws ValidationException
  {
    Document filterDocument = null;
    // Null or empty input fails before any parsing.
    if (aFilterRequest == null || aFilterRequest.length() == 0) {
      throw new IllegalArgumentException();
    }
    try {
      SAXReader reader = new SAXReader();
      // Keep external entities and DTDs out of the parsed filter
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      filterDocument = reader.read(new StringReader(aFilterRequest));
    } catch (DocumentException e) {
      throw new ValidationException(ErrorCodeEnum.FILTER_PARSER_DOM_EXCEPTION);
    } catch (SAXException e) {
      throw new ValidationException(ErrorCodeEnum.FILTER_PARSER_DOM_EXCEPTION);
    }
    return filterDocument;
  }
    
    public void setLogger(Log logger)
    {
      this.logger = logger;
    } 
    public void setMultipleEntryPointFilterId(
        Map<String, List<String>> multipleEntryPointFilterId)
    {
      this.multipleEntryPointFilterId = multipleEntryPointFilterId;
    }

    public void setFilterDomainEntryPointToTemplateId(
        Map<String, String> filterDomainEntryPointToTemplateId)
    {
      this.filterDomainEntryPointToTemplateId = filterDomainEntryPointToTemplateId;
    }

    public void setFilterEntryPointDelegateMap(
        Map<String, List<ClinicalDataServiceSynchronousInternalInterface>> filterEntryPointDelegateMap)
    {
      this.filterEntryPointDelegateMap = filterEntryPointDelegateMap;
      
    }
}

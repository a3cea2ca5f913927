/*
 * Turns a VistA clinical reminders blob into a results element that holds one clinicalReminder per
 * reminder. formatResultList reads the byte stream in the first result map and parses it as XML;
 * getResults then flattens each reminder and its detail lines into caret-split row maps.
 * formatResponse applies each row to a reference document and copies the configured XPath
 * selections into a shared working record. It moves that record into results when the next row
 * carries an IEN or the last row is reached. Both injected maps must be set before use.
 */
package gov.va.med.cds.response.strategy;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.persistence.PersistenceException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class ClinicalRemindersBlobStrategy extends ReferenceMappingVistaResponseBlobStrategy {
    /**
     * Element-name prefix meaning the selected nodes are added straight to the record, with no
     * wrapper element of that name.
     */
    private static String SKIP_ELEMENT_CREATION = "SKIP_ELEMENT_CREATION";
    /**
     * Maps each output element name to an XPath evaluated on the reference document; the iteration
     * order of its keys fixes the order of children inside each reminder.
     */
    private Map<String, String> clinicalRemindersResponseXmlStructure;
    /**
     * Names the nodes of the parsed blob; it is read through the keys outerDef, columnDef,
     * outerTag, columnTag, dtlColumnDef and dtlColumnTag.
     */
    private Map<String, String> clinicalRemindersVistaResponseMetaData;
    
    @Override
    public Element formatResponse(List<Map<String, Object>> resultList, String domainEntryPoint, String templateId) throws Exception {
        // The incoming list only carries the raw blob; after this call it holds one map per
        // reminder row or detail row, in blob order.
        resultList = formatResultList(resultList);
        Element results = DocumentHelper.createElement("results");
        // Working element that collects one reminder's nodes across several rows; createResponse
        // moves its children into a new element and clears it for the next reminder.
        Element record = DocumentHelper.createElement("clinicalReminder");
        List<Node> nodeList = null;
        Map<String,Object> nextEntry = null;
        Document refDoc = null;
        Element ele = null;
        // One-based, so inside the loop i is the index of the row after the current one.
        int i = 1;
        for (Map<String, Object> map : resultList) {            
            // Fetched again for every row, then treeWalk is applied to its root with this row's
            // map before the XPaths are evaluated.
            refDoc = getRefDocument(domainEntryPoint, templateId);
            treeWalk(refDoc.getRootElement(), map);

            Iterator<String> iter = clinicalRemindersResponseXmlStructure.keySet().iterator();
            String elementName;
            while(iter.hasNext()) {
                elementName = iter.next();
            
                nodeList = (List<Node>) refDoc.selectNodes(clinicalRemindersResponseXmlStructure.get(elementName));
                // When a name is first seen for this reminder, an unprefixed name gets a new
                // wrapper element for each selected node and a prefixed name takes the nodes
                // directly. Later rows of the same reminder append to the first existing element
                // of that name.
                if(record.element(elementName) == null) {
                    for (Node addNode : nodeList) {
                        if(elementName.startsWith(SKIP_ELEMENT_CREATION)) {
                            record.add(addNode.detach());
                        }
                        else {
                            record.addElement(elementName).add(addNode.detach());
                        }
                        
                    }
                } else {
                    ele = record.element(elementName);
                    for (Node addNode : nodeList) {
                        ele.add(addNode.detach());
                    }
                }
            }
            
            // A row ends the current reminder when its successor has an IEN key, and the last row
            // always ends one. Example with rows IEN, detail, detail, IEN: nothing is flushed at
            // i=1 or i=2, rows 1 to 3 are flushed at i=3, and row 4 is flushed at i=4.
            if(i<resultList.size()) {
                nextEntry = resultList.get(i);
                if(nextEntry.containsKey("IEN")) {
                    // if next element has an "IEN" key, it starts a new reminder, so create and add a complete clinicalReminders element to results;
                    // else continue iterating and reusing record
                    createResponse(results, record);
                }          
            }else if(i == resultList.size()) {
                createResponse(results,record);
            }
            i++;
        }
        return results;
    }
    
    
    /**
     * create a clinicalReminder sub element in the results document and copy over all the values
     * from the passed in record
     * 
     * @param results - final results element
     * @param record - element to copy from
     */
    private void createResponse(Element results, Element record) {
        Element clinicalReminder = DocumentHelper.createElement("clinicalReminder");
        List<Node> nodeList = (List<Node>) record.elements();
        for (Node addNode : nodeList) {
            clinicalReminder.add(addNode.detach());            
        }
        results.add(clinicalReminder);           
        record.clearContent();
    }

    
    
    /**
     * Transforms VistA Sub file stored proc results into a List<Map<String,Object>> containing entries with colName and colValue
     * 
     * @param resultList return from storeproc
     * @return List<Map<String,Object>> entries of each row within the VistA Sub file
     * @throws IOException
     */
    @Override
    protected List<Map<String, Object>> formatResultList(List<Map<String, Object>> resultList) throws IOException {        
        Document storedProcResult = null;
        String readLine = null;

        // Lines are joined with no separator, so line breaks in the blob are dropped, and bytes
        // are decoded with the platform default charset. resultList must hold at least one entry,
        // since only the stream of the first entry is read.
        StringBuffer response = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream((byte[]) resultList.get(0).get("stream"))));
           
        do {
            readLine = reader.readLine();
            if (readLine != null) {
                response = response.append(readLine);
            }
        } while (readLine != null);
        
        List<Map<String, Object>> buildResultList = new ArrayList<Map<String,Object>>();
        try {
            // Wrapped in a results root so a blob with several top-level elements parses as one
            // document; a parse failure becomes a PersistenceException that carries the parser
            // message.
            storedProcResult = DocumentHelper.parseText("<results>" + response.toString() +"</results>");
        } catch (DocumentException e) {
            throw new PersistenceException(ErrorCodeEnum.DOC_PARSER_DOM_EXCEPTION, e, e.getMessage());  
        }
        
        buildResultList = getResults(resultList, storedProcResult, buildResultList);
        return buildResultList;
    }


    /**
     * Transforms VistA Sub file stored proc results (org.dom4j.Element) into a List<Map<String,Object>> containing entries with colName and colValue
     * 
     * @param resultList used to add SITE ID 
     * @param storedProcResult - raw store procedure result
     * @param buildResultList reusable List containing entries with colName and colValue
     * @return List<Map<String,Object>> entries of each row within the VistA Sub file
     */
    private List<Map<String, Object>> getResults(List<Map<String, Object>> resultList, Document storedProcResult, List<Map<String, Object>> buildResultList) {
        String valueAsString = null;
        Element colElement = null;
        Scanner valueScanner = null;
        Scanner columnNameScanner = null;
        String colName = null;
        String colValue = null;
        Map<String, Object> newRowMap = null;
        
        /*
         * TEMP vars used by INNER LOOPING SECTION ONLY 
         */
        String innerValueAsString = null;
        Scanner innerValueScanner = null;
        Scanner innerColumnNameScanner = null;
        String innerColName = null;
        String innerColValue = null;
        Element innerElementContainingColumnNames = null;
        String innerColumnNameAsString = null;
        List<Element> innerColElements = null;
        Map<String, Object> innerRowMap = null;
        
        // Caret-separated column names for the reminder rows, taken from the definition section
        // under the root.
        Element elementContainingColumnNames =
            storedProcResult.getRootElement().element(clinicalRemindersVistaResponseMetaData.get("outerDef")).element(clinicalRemindersVistaResponseMetaData.get("columnDef"));
        String columnNameAsString = elementContainingColumnNames.getText();

        // Each root child named by outerTag is one reminder.
        List<Element> dataElements =
            (List<Element>) storedProcResult.getRootElement().elements(clinicalRemindersVistaResponseMetaData.get("outerTag"));
        
        int i = 0;
        if (dataElements.size() > 0) {
            Iterator<Element> iter = dataElements.iterator();
            Element dataElementValue = null;
            while (iter.hasNext()) {
                dataElementValue = iter.next();
                colElement = (Element) dataElementValue.selectSingleNode(clinicalRemindersVistaResponseMetaData.get("columnTag"));
                newRowMap = new HashMap<String, Object>();
                valueAsString = colElement.getText();
                // A reminder with empty column text adds no row, but its detail lines below are
                // still read.
                if (valueAsString.length() > 0) {
                    valueScanner = new Scanner(valueAsString).useDelimiter("\\^");
                    columnNameScanner = new Scanner(columnNameAsString).useDelimiter("\\^");
                    // The value scanner drives the loop and the name scanner advances in step, so
                    // the names need at least as many fields as the value. Pairs with an empty
                    // name or value are dropped. Example: names IEN^NAME^DUE with value 12^Flu
                    // give {IEN=12, NAME=Flu} and no DUE key.
                    while(valueScanner.hasNext()) {
                        colName = columnNameScanner.next();
                        colValue = valueScanner.next();
                        if((colName!=null) && (colName.length()>0) && (colValue!=null) && (colValue.length() >0)) {
                            newRowMap.put(colName, colValue);
                        } 
                    }
                    buildResultList.add(newRowMap);
                }
                
                innerElementContainingColumnNames =
                    storedProcResult.getRootElement().element(clinicalRemindersVistaResponseMetaData.get("outerDef")).element(clinicalRemindersVistaResponseMetaData.get("dtlColumnDef"));
                innerColumnNameAsString = innerElementContainingColumnNames.getText();
                 
                // Detail lines are split with their own column names and appended right after
                // their reminder row, so formatResponse can separate reminders only by the IEN
                // key.
                innerColElements = (List<Element>) dataElementValue.selectNodes(clinicalRemindersVistaResponseMetaData.get("dtlColumnTag"));
                for(Element innerColElement : innerColElements) {
                    innerRowMap = new HashMap<String, Object>();
                    innerValueAsString = innerColElement.getText();
                    if (innerValueAsString.length() > 0) {
                        innerValueScanner = new Scanner(innerValueAsString).useDelimiter("\\^");
                        innerColumnNameScanner = new Scanner(innerColumnNameAsString).useDelimiter("\\^");
                        while(innerValueScanner.hasNext()) {
                            innerColName = innerColumnNameScanner.next();
                            innerColValue = innerValueScanner.next();
                            if((innerColName!=null) && (innerColName.length()>0) && (innerColValue!=null) && (innerColValue.length() >0)) {
                                innerRowMap.put(innerColName, innerColValue);
                            } 
                        }
                    }
                    // Added even when the text is empty, which gives an empty map.
                    buildResultList.add(innerRowMap);
                }
                i++;
            }
        }
        // add SITE ID and USVHA in first occurrence of buildResultList used to stored processed storeproc result rows
        if (buildResultList.size() > 0) {
            buildResultList.get(0).put("SITE ID", (String) resultList.get(0).get("siteID"));
            buildResultList.get(0).put("USVHA", "USVHA");
        }
        return buildResultList;
    }


    /**
     * Must be set before formatResultList runs, because getResults reads every node name from it.
     */
    public void setClinicalRemindersVistaResponseMetaData(Map<String, String> clinicalRemindersVistaResponseMetaData) {
        this.clinicalRemindersVistaResponseMetaData = clinicalRemindersVistaResponseMetaData;
    }


    /**
     * Must be set before formatResponse runs; each key is an output element name and each value an
     * XPath.
     */
    public void setClinicalRemindersResponseXmlStructure(Map<String, String> clinicalRemindersResponseXmlStructure) {
        this.clinicalRemindersResponseXmlStructure = clinicalRemindersResponseXmlStructure;
    }
}

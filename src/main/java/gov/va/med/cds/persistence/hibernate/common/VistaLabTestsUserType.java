/*
 * Turns one result row of lab columns into a dom4j labTests element for Hibernate, working only as
 * a reader. nullSafeGet does all the work. It splits the row's result string into caret-separated
 * records and looks up each record's test field number through a separate session. For every test
 * template returned, it adds chemistry results, ordered test code, ranges, units, interpretation,
 * verifier, date and producer, drawing on the parsed lab global and the result columns. A running
 * counter holds the 1-based position of the current labTest, so XPath lookups and failure clean-up
 * address the right element.
 */
package gov.va.med.cds.persistence.hibernate.common;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.util.QueryCacheUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.hibernate.usertype.CompositeUserType;

/**
 * Read-only Hibernate composite type that builds a <labTests> XML element from the
 * Vista lab result columns, combined with the values parsed from the lab global and
 * the elements returned by the named lab queries.
 */
public class VistaLabTestsUserType extends AbstractPointInTimeUserType implements CompositeUserType {
	
	/**
	 * Number of mapped columns. With nine names, nullSafeGet reads indexes 0 to 4, index 8, and
	 * names.length - 2, which is 7.
	 */
	private static final int NO_OF_COLUMNS = 9;
	private static String[] PROPERTY_NAMES = new String[NO_OF_COLUMNS];
	private static Type[] PROPERTY_TYPES = new Type[NO_OF_COLUMNS];
	
	/**
	 * Fills every slot with an empty name and the string type; getPropertyNames and
	 * getPropertyTypes return these shared arrays directly.
	 */
	static
	{
		for (int i =0; i  < NO_OF_COLUMNS; i++)
		{
			PROPERTY_NAMES[i] = "";
			PROPERTY_TYPES[i] = StandardBasicTypes.STRING;
		}
	}
	/**
	 * Construct from cached data.
	 */
	public Object assemble(Serializable cached, SessionImplementor session, Object owner) throws HibernateException 
	{
		return cached;
	}

	/** 
	 *	Not required because immutable type
	 */
	public Object deepCopy(Object value) throws HibernateException 
	{
		return value;
	}

	/**
	 * Convert to disassembled state (component implements Serializable)
	 */
	public Serializable disassemble(Object value, SessionImplementor session) throws HibernateException 
	{
		return (Serializable)value;
	}

	/**
	 * Determine if two objects are equal.
	 */
	public boolean equals(Object x, Object y) throws HibernateException 
	{
		// A null first argument compares unequal even when the second is also null; otherwise
		// equality is reference identity, so two distinct elements with equal content differ.
		if (x == null) return false;
		return (x==y);
	}

	/**
	 * Return the property names in this component
	 */
	public String[] getPropertyNames() 
	{
		return PROPERTY_NAMES;
	}

	/**
	 * Return the property types
	 */
	public Type[] getPropertyTypes() 
	{
		return PROPERTY_TYPES;
	}

	/**
	 * Get a property value of the object
	 */
	public Object getPropertyValue(Object component, int property) throws HibernateException 
	{
		// Individual properties cannot be read from the built element, so this always throws.
		throw new UnsupportedOperationException(new MethodNotImplementedException( ErrorCodeEnum.METHOD_NOT_IMPLEMENTED, getClass().getName() ));
		
	}

	/**
	 * Null hashes to 0; any other value uses its own hashCode, which differs from the
	 * identity-based equals above.
	 */
	public int hashCode(Object object) throws HibernateException 
	{
		if (object == null) return 0;
		return object.hashCode();
	}

	/**
	 * Reporting immutability matches deepCopy and replace handing back the same instance.
	 */
	public boolean isMutable() {
		return false;
	}

	/**
	 * names[0] holds the comma-separated result records and names[1] the lab global text. The
	 * method returns null when rs or the records column is null, and otherwise returns the root
	 * element, which may have no labTest children.
	 */
	public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session,
			Object owner) throws HibernateException, SQLException 
	{ 
		Element labTestsRoot = null; 
		Map<String, LabTestsParsedFromGlobal> labTestsParsedFromGlobalMap = null;
		LabTestsParsedFromGlobal labTestsParsedFromGlobal = null;
		
		// A fresh parser per call, used only once on this row's global text.
		VistaGlobalParser vistaGlobalParser = new VistaGlobalParser();
		
		if (rs == null)
		{
			return null;
		}
		
		int labTestCounter = 0;
		Document document = DocumentHelper.createDocument();
		// The returned element stays the root of this new document; every counted labTest is
		// attached directly beneath it, so labTest[n] addresses the nth.
		labTestsRoot = document.addElement("labTests");
		String concatenatedResultsExt = rs.getString(names[0]); 
		String labGlobal = rs.getString(names[1]); 
		if(null == concatenatedResultsExt)
		{
			return null;
		}
		// A global reading "null" in any case is treated as absent, leaving the map null so no
		// record gets global values.
		if(labGlobal!=null && labGlobal.equalsIgnoreCase("null")==false)
		{
			labTestsParsedFromGlobalMap = vistaGlobalParser.parseGlobal(labGlobal);
		}		
		// This session is used only for the named lookup queries, so they run apart from the
		// caller's session. It is opened once nothing can return early, and closed at the end.
		Session labTest60DataSession = session.getFactory().openSession();
		
		
		// For example "5.2^1234^GLUCOSE,7^55^NA^ERROR" gives two records. The second is skipped
		// below because its last field contains ERROR.
		String records[] = concatenatedResultsExt.split(",");
		
		for(String record : records) {
			String testValuesIndividual[] = record.split("\\^");
			// A record needs at least three caret fields, no ERROR in its last field, and a
			// numeric field 1. Field 0 is the value, field 1 the test field number and field 2 the
			// test name.
			if((testValuesIndividual.length >= 3)&& !(testValuesIndividual[testValuesIndividual.length-1].toUpperCase().contains("ERROR")) && isNumeric(testValuesIndividual[1].trim()))
			{
				
				final String labTestFieldNum = testValuesIndividual[1].trim();
				if(labTestsParsedFromGlobalMap!=null)
				{
					// When the map has no entry for this number, get returns null, so no global
					// values apply to this record.
					labTestsParsedFromGlobal = labTestsParsedFromGlobalMap.get(labTestFieldNum);
				}
				// Saved so the catch block can tell whether this record's test was already
				// counted.
				final int labTestCounterBeforeRecord = labTestCounter;
				
				try
				{
					// Each row is a labTest template for the field number; an empty list adds
					// nothing for this record.
					List<Object> labTests = new QueryCacheUtil().getNamedQueryList(labTest60DataSession, "LabChemHemRead1.LabTestPromise.labTests"
							, "labTestFieldNum", new BigDecimal(labTestFieldNum));
					for(Object labTestObject : labTests)
					{
						Element labTestElement = (Element) labTestObject;
			
						// Counted before attaching, so the counter already equals the 1-based
						// position the element takes when the first chemistry result attaches it.
						labTestCounter++;
						//get fillerAccessionReference
						String fillerAccessionReference = rs.getString(names[8]);
						if(fillerAccessionReference!=null && fillerAccessionReference.length() > 0)
						{
							Element reference = labTestElement.addElement("fillerAccessionReference");
							reference.addText(fillerAccessionReference);
						}
						//if the array doesn't have an entry, then break 
						String siteSpecimen = rs.getString(names[names.length - 2]);
						if(siteSpecimen == null)
						{
							// Nothing was added for this test, so its position is given back.
							labTestCounter--;
							break;
						}
						
						//taking care of the performance organization codes					
						List<Object> chemistryResults = new QueryCacheUtil().getNamedQueryList(labTest60DataSession, "LabChemHemRead1.labTests.labTest.chemistryResults.chemistryResult"
								, "labTestFieldNum", new BigDecimal(labTestFieldNum), "siteSpecimen", new BigDecimal(siteSpecimen));
						for(Object chemistryResultObject : chemistryResults)
						{
							Element chemistryResult = (Element) chemistryResultObject;
							// A non-empty performance org code from the global selects the
							// institution by that code; otherwise the test field number is used.
							// Only the first row counts, and a clone of it is added, leaving the
							// returned element itself unattached.
							if(labTestsParsedFromGlobal!=null && labTestsParsedFromGlobal.getPerormanceOrgCode()!=null && labTestsParsedFromGlobal.getPerormanceOrgCode().length() >0)
							{
								Iterator<Object> performingOrganization = new QueryCacheUtil().getNamedQueryList(labTest60DataSession, "labTests.labTest.chemistryResults.chemistryResult.inst4PerformingOrganization"
										, "labTestFieldNum", new BigDecimal(labTestsParsedFromGlobal.getPerormanceOrgCode())).iterator();
								if(performingOrganization.hasNext())
								{
									Element performingOrganizationElement = (Element) performingOrganization.next(); 
									chemistryResult.add((Element)performingOrganizationElement.clone());
								}
							}
							else
							{
								Iterator<Object> performingOrganization = new QueryCacheUtil().getNamedQueryList(labTest60DataSession, "labTests.labTest.chemistryResults.chemistryResult.performingOrganization"
										, "labTestFieldNum", new BigDecimal(labTestFieldNum)).iterator();
								if(performingOrganization.hasNext())
								{
									Element performingOrganizationElement = (Element) performingOrganization.next(); 
									chemistryResult.add((Element)performingOrganizationElement.clone());
								}
							}
							((Element)labTestElement.selectSingleNode("chemistryResults")).add(chemistryResult.detach());
							// The test is added with its first chemistry result; later results only
							// join its chemistryResults.
							if (labTestElement.getParent() == null)
							{
								labTestsRoot.add(labTestElement);
							}
							//adding ordered test code from the loinc code in the global
							if(labTestsRoot.selectSingleNode("//labTests/labTest["+labTestCounter+"]/orderedTestCode") == null && labTestsParsedFromGlobal!=null && labTestsParsedFromGlobal.getLoincCode()!=null && labTestsParsedFromGlobal.getNltReportedTestCode()!=null 
									&& !labTestsParsedFromGlobal.getLoincCode().equals("") && !labTestsParsedFromGlobal.getNltReportedTestCode().equals("")) {
								List<Object> orderedTestCode = new QueryCacheUtil().getNamedQueryList(labTest60DataSession, "LabChemHemRead1.LabTestPromises.labTests.orderedTestCode1"
										, "loincCode", new BigDecimal(labTestsParsedFromGlobal.getLoincCode()), "workLoadCode", "%"+labTestsParsedFromGlobal.getNltReportedTestCode()+"%");
								for(Object orderedTestCodeElement : orderedTestCode )
								{
									labTestElement.add(((Element)orderedTestCodeElement).detach());
								}
							} else
							if(labTestsRoot.selectSingleNode("//labTests/labTest["+labTestCounter+"]/orderedTestCode") == null && labTestsParsedFromGlobal!=null && labTestsParsedFromGlobal.getLoincCode()!=null 
									&& !labTestsParsedFromGlobal.getLoincCode().equals("")) {
								List<Object> orderedTestCode = new QueryCacheUtil().getNamedQueryList(labTest60DataSession, "LabChemHemRead1.LabTestPromises.labTests.orderedTestCode2"
										, "loincCode", new BigDecimal(labTestsParsedFromGlobal.getLoincCode()));
								for(Object orderedTestCodeElement : orderedTestCode )
								{
									labTestElement.add(((Element)orderedTestCodeElement).detach());
								}
							}
							
							// Each chemistry result of the test is filled in turn, so its paths are
							// relative to it.
							final Element test = chemistryResult;
							
							if(test!=null)
							{
								if(test.selectSingleNode("referenceRange")!=null)
								{
									
									// Both bounds give "low-high", for example 70 and 110 give
									// "70-110". Only a numeric low gives ">70", and only a numeric
									// high gives "<110"; non-numeric bounds are copied as they
									// are.
									if(labTestsParsedFromGlobal!=null && labTestsParsedFromGlobal.getReferenceLow()!=null && !labTestsParsedFromGlobal.getReferenceLow().equals("") && labTestsParsedFromGlobal.getReferenceHigh()!=null && !labTestsParsedFromGlobal.getReferenceHigh().equals("")) {
											test.selectSingleNode("referenceRange").setText(labTestsParsedFromGlobal.getReferenceLow()+"-"+labTestsParsedFromGlobal.getReferenceHigh());
										} else if(labTestsParsedFromGlobal!=null && labTestsParsedFromGlobal.getReferenceLow()!=null && !labTestsParsedFromGlobal.getReferenceLow().equals("")) {
											// The prefix goes into the range text only; the parsed entry keeps
											// the plain bound for referenceLow and the interpretation below.
											String referenceRange = labTestsParsedFromGlobal.getReferenceLow();
											if(referenceRange.contains(">")==false && isNumeric(referenceRange))
											{
												referenceRange = ">"+referenceRange;
											}
											test.selectSingleNode("referenceRange").setText(referenceRange);
										} else if(labTestsParsedFromGlobal!=null && labTestsParsedFromGlobal.getReferenceHigh()!=null && !labTestsParsedFromGlobal.getReferenceHigh().equals("")) {
											// As with the low bound, the "<" prefix stays out of the parsed entry.
											String referenceRange = labTestsParsedFromGlobal.getReferenceHigh();
											if(referenceRange.contains("<")==false && isNumeric(referenceRange))
											{
												referenceRange = "<"+referenceRange;
											}
											test.selectSingleNode("referenceRange").setText(referenceRange);
										}
									
									
								}
								
								if(test.selectSingleNode("observationUnits")!=null)
								{
									// Units from the global replace both the code and the display
									// text of the template.
									if(labTestsParsedFromGlobal!=null && labTestsParsedFromGlobal.getUnitsOfMeasure()!=null && !labTestsParsedFromGlobal.getUnitsOfMeasure().equals(""))
									{
										test.selectSingleNode("observationUnits/code").setText(labTestsParsedFromGlobal.getUnitsOfMeasure());
										test.selectSingleNode("observationUnits/displayText").setText(labTestsParsedFromGlobal.getUnitsOfMeasure());
									}
								}
								//testIdentifier: use loinc code from global if one found, otherwise the test name from the record
								if(test.selectSingleNode("testIdentifier/code") == null && labTestsParsedFromGlobal!=null && labTestsParsedFromGlobal.getLoincCode()!=null && isNumeric(labTestsParsedFromGlobal.getLoincCode()))
								{
									List<Object> testIdentifiers = new QueryCacheUtil().getNamedQueryList(labTest60DataSession, "labTests.chemistryResults.testIdentifier"
											, "loincCode", BigDecimal.valueOf(Float.valueOf(labTestsParsedFromGlobal.getLoincCode())));
									for(Object testIdentifier : testIdentifiers )
									{
										test.add(((Element)testIdentifier).detach());
									}
									
								}  else
								if(test.selectSingleNode("testIdentifier/code") == null && testValuesIndividual[2] != null)
								{
									// Without a numeric LOINC code the record's own test name
									// fills both text fields; the code stays as the template gave
									// it.
									test.selectSingleNode("testIdentifier/displayText").setText(testValuesIndividual[2].trim());
									test.selectSingleNode("testIdentifier/originalText").setText(testValuesIndividual[2].trim());
								}
								// Field 0 of the record is the observed value.
								test.selectSingleNode("observationValue").setText(testValuesIndividual[0].trim());
								
								
								
								// Global bounds override the template text; each node is read only
								// afterwards, so the interpretation below uses whichever value
								// won.
								if(labTestsParsedFromGlobal!=null && labTestsParsedFromGlobal.getReferenceLow()!=null && !labTestsParsedFromGlobal.getReferenceLow().equals(""))
								{
									test.selectSingleNode("referenceLow").setText(labTestsParsedFromGlobal.getReferenceLow());
								}
								Node nodeReferenceLow = test.selectSingleNode("referenceLow");
								
								
								if(labTestsParsedFromGlobal!=null && labTestsParsedFromGlobal.getReferenceHigh()!=null && !labTestsParsedFromGlobal.getReferenceHigh().equals(""))
								{
									test.selectSingleNode("referenceHigh").setText(labTestsParsedFromGlobal.getReferenceHigh());
								}
								Node nodeReferenceHigh = test.selectSingleNode("referenceHigh");
								
								if(labTestsParsedFromGlobal!=null && labTestsParsedFromGlobal.getCriticalLow()!=null && !labTestsParsedFromGlobal.getCriticalLow().equals(""))
								{
									test.selectSingleNode("criticalLow").setText(labTestsParsedFromGlobal.getCriticalLow());
								}
								Node nodeCriticalLow = test.selectSingleNode("criticalLow");
								
								if(labTestsParsedFromGlobal!=null && labTestsParsedFromGlobal.getCriticalHigh()!=null && !labTestsParsedFromGlobal.getCriticalHigh().equals(""))
								{
									test.selectSingleNode("criticalHigh").setText(labTestsParsedFromGlobal.getCriticalHigh());
								}
								Node nodeCriticalHigh = test.selectSingleNode("criticalHigh");
								
								// Interpretation text from the global wins. Otherwise a numeric
								// value is graded. With reference low 70 and critical low 40, a
								// value of 50 gives "L" and a value of 40 gives "L*". With
								// reference high 110 and critical high 400, a value of 200 gives
								// "H" and a value of 400 gives "H*". Values inside the range leave
								// the template text unchanged.
								if(labTestsParsedFromGlobal!=null && labTestsParsedFromGlobal.getValueInterpretation()!=null && !labTestsParsedFromGlobal.getValueInterpretation().equals(""))
								{
									test.selectSingleNode("valueInterpretation").setText(labTestsParsedFromGlobal.getValueInterpretation());
								} else if(isNumeric(testValuesIndividual[0].trim()))
								{
									float observationValue = Float.valueOf(testValuesIndividual[0].trim()); 
									
									 if(nodeReferenceLow!=null && isNumeric(nodeReferenceLow.getText()) )
									 {
										 float referenceLow = Float.valueOf(nodeReferenceLow.getText());
										 if(nodeCriticalLow!=null && isNumeric(nodeCriticalLow.getText()))
										 {
											float criticalLow = Float.valueOf(nodeCriticalLow.getText());
											if(observationValue < referenceLow && observationValue > criticalLow)
											{
												test.selectSingleNode("valueInterpretation").setText("L");
											} else 
											if(observationValue <=criticalLow)
											{
												test.selectSingleNode("valueInterpretation").setText("L*");
											}
										 } else 
											if(observationValue < referenceLow)
											{
												test.selectSingleNode("valueInterpretation").setText("L");
											} 
										 
										
									 } 
									 
									 if(nodeReferenceHigh!=null && isNumeric(nodeReferenceHigh.getText()) )
									 {
										 float referenceHigh = Float.valueOf(nodeReferenceHigh.getText());
										 if(nodeCriticalHigh!=null && isNumeric(nodeCriticalHigh.getText()))
										 {
											 float criticalHigh = Float.valueOf(nodeCriticalHigh.getText());
											 if(observationValue > referenceHigh && observationValue < criticalHigh)
											 {
												 test.selectSingleNode("valueInterpretation").setText("H");
											 } else 
											 if(observationValue >=criticalHigh)
											 {
												 test.selectSingleNode("valueInterpretation").setText("H*");
											 }
										 } else
											 if(observationValue > referenceHigh)
											 {
												 test.selectSingleNode("valueInterpretation").setText("H");
											 }
										 
									 }
								}
								
								//verifier from the global if one was parsed, otherwise from the result set
								String verifier;
								
								// A parsed global entry supplies the verifier even when it is
								// empty; in that case no verifier is added, and names[4] is not
								// consulted.
								if(labTestsParsedFromGlobal !=null)
									verifier = labTestsParsedFromGlobal.getVerifier();
								else
									 verifier = rs.getString(names[4]); 
								if(verifier !=null && !verifier.equals(""))
								{
									List<Object>  verifierResultList = new QueryCacheUtil().getNamedQueryList(labTest60DataSession, "LabChemHemRead1.LabTestPromise.labTest.verifier"
											, "rowid",new BigDecimal(verifier));
									// Only the first row is used, and it is added as it is, not
									// cloned or detached.
									Element  verifierElement = verifierResultList.size() > 0 ? (Element) verifierResultList.get(0):null;
									if(verifierElement!=null)
									{
										test.add(verifierElement);
									}
								}
								
								//set observation date
								String tempObservationDate = rs.getString(names[3]); 
								
								// A date column with "-" after its first character goes through
								// formatHdrTime; any other goes through formatVistaTime. Both also
								// receive names[2].
								if(tempObservationDate.indexOf("-") > 0)
								{
									test.selectSingleNode("observationDate/literal").setText(formatHdrTime(rs.getString(names[3]), rs.getString(names[2])));
								} else
								{
									test.selectSingleNode("observationDate/literal").setText(formatVistaTime(rs.getString(names[3]), rs.getString(names[2])));
								}
								
								//set producerCode
								String tempProducer = rs.getString(names[4]);
								if(null != tempProducer)
								{
									test.selectSingleNode("producerCode/code").setText(tempProducer);
									test.selectSingleNode("producerCode/displayText").setText(tempProducer);
								} else
								{
									test.selectSingleNode("producerCode").detach();
								}
							}
						}
						// Without a chemistry result the test was never added, so its position is
						// given back.
						if (labTestElement.getParent() == null)
						{
							labTestCounter--;
						}
					}
				}
				catch(Exception e)
				{
					// Any failure, such as a number that will not parse or a template node that is
					// missing, abandons the rest of this record; the loop then continues with the
					// next record.
					e.printStackTrace();
			
					// A failure before this record's test was counted leaves the earlier tests as
					// they are.
					if (labTestCounter > labTestCounterBeforeRecord)
					{
						// The test at the current position is removed if it was attached, and the
						// counter steps back, so later records' labTest[n] paths stay aligned.
						Element failedLabTest = (Element) labTestsRoot.selectSingleNode("//labTests/labTest["+labTestCounter+"]");
						if (failedLabTest != null){
							failedLabTest.detach();
						}
						labTestCounter--;
					}
				}
			}
		}
		// Reached only when the loop finishes; the lookup session is closed before the built
		// element is returned.
		labTest60DataSession.close();
		return labTestsRoot;

		}

	public void nullSafeSet(PreparedStatement st, Object value, int index,
			SessionImplementor session) throws HibernateException, SQLException 
	{
		// Writing is not supported, so the type cannot be used to persist values.
		throw new UnsupportedOperationException(new MethodNotImplementedException( ErrorCodeEnum.METHOD_NOT_IMPLEMENTED, getClass().getName() ));
	}

	/**
	 *  Returns the original value unchanged.
	 */
	public Object replace(Object original, Object target,
			SessionImplementor session, Object owner) throws HibernateException 
	{
		// Because the type is immutable, merging keeps the incoming value as it is.
		return original;
	}

	public Class<String> returnedClass() { 
		return String.class;
	}

	/**
	 * Set a property value of the object
	 */
	public void setPropertyValue(Object component, int property, Object value) throws HibernateException 
	{
		throw new UnsupportedOperationException(new MethodNotImplementedException( ErrorCodeEnum.METHOD_NOT_IMPLEMENTED, getClass().getName() ));
	}
}

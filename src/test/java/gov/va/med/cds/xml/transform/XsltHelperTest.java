/*
 * Transforms the census write with the FHIR XSLT helper and the stylesheet XsltHelperTest1.xsl,
 * expecting a FHIR Bundle whose source value is the vendor name.
 */
package gov.va.med.cds.xml.transform;

import static org.junit.Assert.assertEquals;
import gov.va.med.cds.template.TemplateManagerTest;

import org.dom4j.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:cdsContext.xml")
public class XsltHelperTest {

	@Autowired
	@Qualifier("xsltHelperFHIR")
	private XsltHelper xsltHelper;

	@Test
	public void transformsWithTheTemplatesStylesheet() throws Exception {
		// Runs twice, so a second transform with the same stylesheet name must give the same
		// result.
		for (int i = 0; i < 2; i++) {
			Document fhir = xsltHelper.transformMessage(TemplateManagerTest.CENSUS, "XsltHelperTest1.xsl");
			assertEquals("Bundle", fhir.getRootElement().getName());
			assertEquals("http://hl7.org/fhir", fhir.getRootElement().getNamespaceURI());
			// local-name() matches source whatever the FHIR namespace prefix.
			assertEquals("Acme", fhir.selectSingleNode("//*[local-name()='source']/@value").getText());
		}
	}
}

package gov.va.med.cds.xml.transform;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.dom4j.Document;
import org.dom4j.io.DocumentResult;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Transforms XML messages with XSLT stylesheets (Saxon). A stylesheet is named by its key, the
 * file name below the configured location (e.g. "classpath:xslt/" and key "T1.xsl"); it is compiled
 * on first use and kept.
 */
public class XsltHelper implements ResourceLoaderAware {

	private final TransformerFactory transformerFactory = new TransformerFactoryImpl();

	private final Map<String, Templates> compiledStylesheets = new HashMap<String, Templates>();

	private ResourceLoader resourceLoader = new DefaultResourceLoader();

	private String xsltLocation = "";

	/**
	 * @param xsltLocation the Spring resource location the keys are appended to
	 */
	public void setXsltLocation(String xsltLocation) {
		this.xsltLocation = xsltLocation;
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	/**
	 * @param xml the message
	 * @param xsltKey the stylesheet's file name below the location
	 * @return the transformed message
	 */
	public Document transformMessage(String xml, String xsltKey) throws TransformerException, IOException {
		DocumentResult result = new DocumentResult();
		// The compiled Templates is shared, while a new Transformer is made for each call, since a
		// Transformer is not for concurrent use.
		getStylesheet(xsltKey).newTransformer().transform(new StreamSource(new StringReader(xml)), result);
		return result.getDocument();
	}

	/**
	 * This is synchronized because the HashMap is not thread-safe and each stylesheet should be
	 * compiled only once; as a result, all lookups are serialised.
	 */
	private synchronized Templates getStylesheet(String xsltKey) throws TransformerException, IOException {
		Templates stylesheet = compiledStylesheets.get(xsltKey);
		if (stylesheet == null) {
			// The key is appended with no separator, so the location must end in "/", e.g.
			// "classpath:xslt/" + "T1.xsl".
			Resource resource = resourceLoader.getResource(xsltLocation + xsltKey);
			InputStream inputStream = resource.getInputStream();
			try {
				// The resource URL is given as the system id so that relative xsl:include and
				// xsl:import resolve against the stylesheet's own location.
				stylesheet = transformerFactory.newTemplates(new StreamSource(inputStream, resource.getURL().toString()));
			} finally {
				inputStream.close();
			}
			// This is reached only after a successful compile; a failure caches nothing, and the
			// next call tries again.
			compiledStylesheets.put(xsltKey, stylesheet);
		}
		return stylesheet;
	}
}

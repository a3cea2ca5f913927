/*
 * Names the child elements an aggregator collects, and whether same-named elements are merged into
 * the first one.
 */
package gov.va.med.cds.response;

public class AggregatorNodeSpecification {

	public String nodeName;
	public boolean consolodate;
	
	public AggregatorNodeSpecification(String nodeName, boolean consolodate){
		this.nodeName = nodeName;
		this.consolodate = consolodate;
	}
	
	public String getNodeName() { return nodeName; }
	public boolean consolodate() { return consolodate; }
}

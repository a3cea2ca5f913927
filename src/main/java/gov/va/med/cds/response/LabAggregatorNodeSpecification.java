/*
 * Adds an optional restructuring step that the lab aggregator runs on each source parent before it
 * collects the children.
 */
package gov.va.med.cds.response;

import java.util.Map;

public class LabAggregatorNodeSpecification extends AggregatorNodeSpecification {

	public boolean modifyNode = false;
	/**
	 * Keys select nodes, and each value selects the child whose elements are lifted into that
	 * node.
	 */
	public Map fromNodetoNode = null;
	
	public LabAggregatorNodeSpecification(String nodeName, boolean consolodate){
		super(nodeName, consolodate);
	}
	
	public void setModifyNode(boolean modifyNode) { this.modifyNode = modifyNode; }
	public boolean isModifyNode() { return modifyNode; }
	
	public void setFromNodetoNode(Map fromNodetoNode) { this.fromNodetoNode = fromNodetoNode; }
	public Map getFromNodetoNode() { return fromNodetoNode; }
}

package gov.va.med.cds.persistence.hibernate.rpc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the argument string of one VistA RPC: the values of its arguments in their configured
 * order, "^" separated, an absent value left empty. For arguments DFN, START, END and the values
 * {DFN=7, END=3100101} the string is "7^^3100101".
 */
public class DefaultRpcParamStringBuilder implements RpcParamStringBuilderInterface {

	private String rpcName;
	private List<String> rpcArgNames = new ArrayList<String>();
	private String rpcPatientArgName;
	private String patientIdParamName;
	private List<String> unusedRpcParamNames = new ArrayList<String>();
	private String commandParamValue;

	@Override
	public String build(Map<String, String> rpcParams) {
		List<String> values = new ArrayList<String>();
		// Only the configured names are used, in their order. Parameters outside the list are
		// ignored, and an empty list gives "".
		for (String rpcArgName : rpcArgNames) {
			String value = rpcParams.get(rpcArgName);
			// An absent value stays as an empty piece, so later arguments keep their positions.
			values.add(value == null ? "" : value);
		}
		return String.join("^", values);
	}

	@Override
	public String getRpcName() {
		return rpcName;
	}

	public void setRpcName(String rpcName) {
		this.rpcName = rpcName;
	}

	/**
	 * @param rpcArgNames the RPC's argument names, in the order the RPC takes them
	 */
	public void setRpcArgNames(List<String> rpcArgNames) {
		// The list is kept as given, and a null list makes build throw.
		this.rpcArgNames = rpcArgNames;
	}

	@Override
	public String getRpcPatientArgName() {
		return rpcPatientArgName;
	}

	public void setRpcPatientArgName(String rpcPatientArgName) {
		this.rpcPatientArgName = rpcPatientArgName;
	}

	@Override
	public String getPatientIdParamName() {
		return patientIdParamName;
	}

	public void setPatientIdParamName(String patientIdParamName) {
		this.patientIdParamName = patientIdParamName;
	}

	@Override
	public List<String> getUnusedRpcParamNames() {
		return unusedRpcParamNames;
	}

	public void setUnusedRpcParamNames(List<String> unusedRpcParamNames) {
		this.unusedRpcParamNames = unusedRpcParamNames;
	}

	@Override
	public String getCommandParamValue() {
		return commandParamValue;
	}

	public void setCommandParamValue(String commandParamValue) {
		this.commandParamValue = commandParamValue;
	}
}

/*
 * Contract for turning a map of RPC parameter values into one request string, and for naming the
 * RPC and the parameters it uses or leaves unused.
 */
package gov.va.med.cds.persistence.hibernate.rpc;

import java.util.List;
import java.util.Map;

public interface RpcParamStringBuilderInterface {

    public String build(Map<String, String> rpcParams);

    public String getRpcName();

    public String getRpcPatientArgName();

    public String getPatientIdParamName();

    public List<String> getUnusedRpcParamNames();

    public String getCommandParamValue();

}

package gov.va.med.cds.persistence;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.filter.ParameterMapInterface;
import gov.va.med.cds.filter.QueryParameter;
import gov.va.med.cds.persistence.hibernate.VistaGenericStoredProcedureQueryWork;
import gov.va.med.cds.persistence.hibernate.rpc.RpcParamStringBuilderInterface;
import gov.va.med.cds.response.strategy.VistaGenericStoredProcedureSingleResponseStrategyInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/*
 * QueryStrategy for generic VistA stored procedure requests; the RPC parameter
 * builder is chosen by the request's command parameter.
 */
public class VistaGenericStoredProcedureBasedQueryStrategy extends VistaStoredProcedureBasedQueryStrategy {

  protected static final Log LOGGER = LogFactory.getLog(VistaGenericStoredProcedureBasedQueryStrategy.class);
  
  private String username;
  private String password;
  private byte [] key;
  private Map<String, RpcParamStringBuilderInterface> rpcBuilderMap;
  private VistaGenericStoredProcedureSingleResponseStrategyInterface vistaGenericResponseStrategy;

  private static final String XML = "xml";
  private static final String COMMAND = "command";
  /**
   * Creates a VistaGenericStoredProcedureQueryWork instance for the request.
   * 
   * @param session
   *          Hibernate session
   * @param queryAssociation
   *          Filter model association information
   * @param entryFilter
   *          {@link EntryFilterInterface}
   * @param personIdentifiers
   *          Patient identifiers
   * @param pointInTimeUserType
   * @param siteId
   * @param marshallerUnmarshaller
   * @return the query work
   */
  @Override
  protected QueryWorkInterface createQueryWork(Session session,
  		QueryAssociationInterface queryAssociation,
  		EntryFilterInterface entryFilter,
      List<String> personIdentifiers,
      Class<?> pointInTimeUserType,
      String siteId, 
      JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller) {
    
    // The builder is picked per request from the command parameter. A missing command means
    // looking up a null key, and a command with no map entry yields a null builder that is still
    // passed into the work.
    RpcParamStringBuilderInterface rpcBuilder = getRpcStringBuilder(entryFilter);
    VistaGenericStoredProcedureQueryWork queryWork = new VistaGenericStoredProcedureQueryWork(
        session, 
        queryAssociation, 
        entryFilter,         
        personIdentifiers, 
        parameterTransformerMap,
        queryMap,
        vistaGenericResponseStrategy, applicationName, siteId,
        username, password, key, rpcBuilder);
    // The base strategy's shared timeouts, query map and connection unwrapper are applied after
    // construction, before the work is returned to run.
    queryWork.setTemplateTimeoutMap(templateTimeoutMap);
    queryWork.setQueryMap(queryMap);
    queryWork.setPooledConnectionUnwrapper(pooledConnectionUnwrapper);
    return queryWork;
  }
  
  private RpcParamStringBuilderInterface getRpcStringBuilder(EntryFilterInterface entryFilter) {
    String command = extractCommandParameter(entryFilter);
    return rpcBuilderMap.get(command);
  }
  
  public void setUsername(String username) {
    this.username = username;
  }
  
  public void setPassword(String password) {
    this.password = password;
  }
  
  /**
   * Stored as bytes in the platform default charset, so the bytes depend on the JVM. A null key
   * throws NullPointerException.
   */
  public void setKey(String aKey) {
    this.key = aKey.getBytes();
  }
    
  /**
   * Sets the configured map of RpcParamString builders.
   * The map keys are the commands and the map values are the RpcParamString builders
   * used for those commands.
   *  
   * @param rpcBuilderMap the rpcBuilderMap to set
   */
  public void setRpcBuilderMap(Map<String, RpcParamStringBuilderInterface> rpcBuilderMap) {
    this.rpcBuilderMap = rpcBuilderMap;
  }
  
  /**
   * Sets the configured rpc response strategy. 
   * 
   * @param vistaGenericResponseStrategy the response strategy to set
   */
  public void setVistaGenericResponseStrategy(
      VistaGenericStoredProcedureSingleResponseStrategyInterface vistaGenericResponseStrategy) {
    this.vistaGenericResponseStrategy = vistaGenericResponseStrategy;
  }
  
  /**
   * Returns null when no command parameter is present. For example, "xml" returns the XML
   * constant, and any other value must be a String or the cast throws ClassCastException. A
   * present parameter with a null value throws NullPointerException.
   */
  protected String extractCommandParameter(EntryFilterInterface entryFilter) {
    ParameterMapInterface parameterMap = entryFilter.getAdditionalParametersMap();
    QueryParameter<?> queryParameter = parameterMap.getParameterValue(COMMAND);
    String command = null;
    if(queryParameter  != null) {
      if(queryParameter.getValue().equals(XML)){
        command = XML;
      } 
      else {
        command = (String) queryParameter.getValue();
      }
    } 
    return command;
  }
}

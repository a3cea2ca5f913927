package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.filter.ParameterMapInterface;
import gov.va.med.cds.filter.QueryParameter;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.persistence.hibernate.rpc.RpcParamStringBuilderInterface;
import gov.va.med.cds.response.strategy.VistaGenericStoredProcedureSingleResponseStrategyInterface;
import gov.va.med.cds.response.strategy.VistaStoredProcedureResponseStrategyInterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Element;
import org.hibernate.Session;

/**
 * Calls any VistA RPC through the site's generic stored procedure. The procedure call is the query
 * map's "templateId.domainEntryPoint.association" entry, and it takes, in order: the request id,
 * the RPC name, the patient id, the RPC argument string, the user name and the password encrypted
 * with the key (AES, Base64). Each returned stream is one text record of the RPC's answer.
 */
public class VistaGenericStoredProcedureQueryWork extends VistaStoredProcedureQueryWork {

	private final RpcParamStringBuilderInterface rpcBuilder;
	private final String username;
	private final String password;
	private final byte[] key;
	/**
	 * Set while the parameters are built and read later, when the response is formatted, so one
	 * work serves one call at a time.
	 */
	private String patientId;

	public VistaGenericStoredProcedureQueryWork(Session session, QueryAssociationInterface queryAssociation,
			EntryFilterInterface entryFilter, List<String> personIdentifiers,
			Map<String, QueryParameterTransformerInterface> parameterTransformerMap, Map<String, String> queryMap,
			final VistaGenericStoredProcedureSingleResponseStrategyInterface genericResponseStrategy,
			String applicationName, String siteId, String username, String password, byte[] key,
			RpcParamStringBuilderInterface rpcBuilder) {
		// No response strategy goes to the parent; the one set below replaces it.
		super(session, queryAssociation, entryFilter, personIdentifiers, parameterTransformerMap, queryMap, null,
				applicationName, siteId);
		this.username = username;
		this.password = password;
		this.key = key;
		this.rpcBuilder = rpcBuilder;
		// The rows' streams are the RPC's text; the generic strategy turns them into the result.
		setVistaResponseStrategy(new VistaStoredProcedureResponseStrategyInterface() {
			@Override
			public Element formatResponse(List<Map<String, Object>> resultList, String domainEntryPoint,
					String templateId) throws Exception {
				List<String> records = new ArrayList<String>();
				for (Map<String, Object> row : resultList) {
					// Rows without a stream are skipped; a stream that is not a byte array throws
					// ClassCastException.
					if (row.get("stream") != null) {
						records.add(new String((byte[]) row.get("stream"), StandardCharsets.UTF_8));
					}
				}
				return genericResponseStrategy.formatResponse(records, patientId, VistaGenericStoredProcedureQueryWork.this.entryFilter,
						VistaGenericStoredProcedureQueryWork.this.siteId);
			}
		});
	}

	@Override
	protected String buildQueryString(String associationName, EntryFilterInterface aEntryFilter,
			List<String> personIdentifiers) {
		// Only the three-part key is used, with no identifier, date or parameter suffix; the
		// person identifiers play no part.
		return queryMap.get(String.format("%s.%s.%s", aEntryFilter.getTemplateId(),
				aEntryFilter.getDomainEntryPoint(), associationName));
	}

	/**
	 * The patient id is this site's patient identifiers, else the filter parameter the builder names
	 * for it. The other filter parameters, except those the builder leaves unused, are the RPC's
	 * arguments, with the patient id under the RPC's patient argument.
	 */
	@Override
	protected List<String> buildQueryParameterList(String query, String associationName,
			EntryFilterInterface aEntryFilter, List<String> personIdentifiers) {
		Map<String, String> rpcParams = new HashMap<String, String>();
		ParameterMapInterface parameterMap = aEntryFilter.getAdditionalParametersMap();
		if (parameterMap != null) {
			for (String name : parameterMap.getFilterParameterNames()) {
				QueryParameter<?> queryParameter = parameterMap.getParameterValue(name);
				// Null parameters and those the builder lists as unused are dropped; the rest
				// become text.
				if (queryParameter != null && !rpcBuilder.getUnusedRpcParamNames().contains(name)) {
					rpcParams.put(name, String.valueOf(queryParameter.getValue()));
				}
			}
		}
		// The site's identifiers win over the filter parameter. With neither, the patient id is
		// null and is still sent.
		patientId = (personIdentifiers != null && !personIdentifiers.isEmpty())
				? extractVistaPatientIdentifier(personIdentifiers)
				: rpcParams.get(rpcBuilder.getPatientIdParamName());
		// Removed so that the filter's patient parameter is not passed a second time under another
		// name.
		rpcParams.remove(rpcBuilder.getPatientIdParamName());
		rpcParams.put(rpcBuilder.getRpcPatientArgName(), patientId);

		// This order must match the placeholders of the procedure call.
		List<String> namedParameters = new ArrayList<String>();
		namedParameters.add(aEntryFilter.getRequestId());
		namedParameters.add(rpcBuilder.getRpcName());
		namedParameters.add(patientId);
		namedParameters.add(rpcBuilder.build(rpcParams));
		namedParameters.add(username);
		namedParameters.add(encryptPassword());
		return namedParameters;
	}

	private String encryptPassword() {
		try {
			// Any failure, including a key of the wrong length, is rethrown unchecked.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot encrypt the VistA password; the key must be 16, 24 or 32 bytes.", e);
		}
	}
}

/*
 * Stand-in for a VistA site's database (InterSystems Cache) behind its JDBC data source: an H2
 * database per site whose connections are CacheConnections. A call "exec NAME(?,...)" is answered
 * from the site's stand-in table VISTA_RPC: the rows held for the RPC name (the call's second
 * parameter) and the patient (its third; several patients are joined by "~"), as the columns
 * returnError, stream and siteID. A call of a write RPC (listed in the site's table
 * VISTA_WRITE_RPC) instead stores the values it is sent after the patient, less the last (the SAML
 * token), "^" separated, as a new VISTA_RPC row of the RPC it writes for that patient and this
 * site, and answers with that row (its patient as params). Every other statement goes to H2 as it
 * is. The stand-in tables (site.sql beside this file) are made when the database is first used.
 */
package com.intersys.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class CacheDataSource extends DriverManagerDataSource {

	private static final Pattern EXEC = Pattern.compile("(?is)\\s*exec\\s+[\\w.]+\\s*\\(.*\\)\\s*");
	private static final String ANSWER = "select RETURN_ERROR as \"returnError\", STRINGTOUTF8(STREAM) as \"stream\", "
			+ "SITE_ID as \"siteID\"";
	private static final String RPC_ROWS = ANSWER + " from VISTA_RPC where RPC_NAME = ? and PATIENT_ID = any(?) order by ID";
	private static final String STORED_ROW = ANSWER + ", PATIENT_ID as \"params\" from VISTA_RPC where ID = ?";

	private boolean tablesMade;
	private String siteId;

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return cacheConnection(super.getConnection());
	}

	@Override
	public Connection getConnection(String user, String password) throws SQLException {
		return cacheConnection(super.getConnection(user, password));
	}

	private Connection cacheConnection(final Connection h2) throws SQLException {
		synchronized (this) {
			if (!tablesMade) {
				try (Statement statement = h2.createStatement()) {
					statement.execute("runscript from 'classpath:/com/intersys/jdbc/site.sql'");
				}
				tablesMade = true;
			}
		}
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CacheConnection.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if (name.equals("unwrap") || name.equals("isWrapperFor")) {
							boolean cache = ((Class<?>) args[0]).isInstance(proxy);
							return name.equals("isWrapperFor") ? cache || h2.isWrapperFor((Class<?>) args[0])
									: cache ? proxy : h2.unwrap((Class<?>) args[0]);
						}
						if (name.equals("prepareCall") && EXEC.matcher((String) args[0]).matches()) {
							return rpcCall(h2);
						}
						return delegate(h2, method, args);
					}
				});
	}

	/**
	 * @return a call that keeps its parameters and, when run, stores them if they name a write RPC
	 *         and selects the rows of the RPC and patients they name
	 */
	private CallableStatement rpcCall(final Connection h2) throws SQLException {
		final PreparedStatement select = h2.prepareStatement(RPC_ROWS);
		final List<String> parameters = new ArrayList<String>();
		return (CallableStatement) Proxy.newProxyInstance(CacheDataSource.class.getClassLoader(),
				new Class<?>[] { CallableStatement.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if (name.equals("setString")) {
							int index = (Integer) args[0];
							while (parameters.size() < index) {
								parameters.add(null);
							}
							parameters.set(index - 1, (String) args[1]);
							return null;
						}
						if (name.equals("executeQuery")) {
							String rpcName = parameters.size() > 1 ? parameters.get(1) : null;
							String storedRpcName = storedRpcName(h2, rpcName);
							if (storedRpcName != null) {
								return store(h2, storedRpcName, parameters);
							}
							select.setString(1, rpcName);
							select.setObject(2, parameters.size() > 2 && parameters.get(2) != null
									? parameters.get(2).split("~") : new String[0]);
							return select.executeQuery();
						}
						return delegate(select, method, args);
					}
				});
	}

	private static String storedRpcName(Connection h2, String rpcName) throws SQLException {
		try (PreparedStatement writeRpc = h2.prepareStatement("select STORED_RPC_NAME from VISTA_WRITE_RPC where RPC_NAME = ?")) {
			writeRpc.setString(1, rpcName);
			ResultSet rows = writeRpc.executeQuery();
			return rows.next() ? rows.getString(1) : null;
		}
	}

	private ResultSet store(Connection h2, String storedRpcName, List<String> parameters) throws SQLException {
		PreparedStatement row = h2.prepareStatement(STORED_ROW);
		try (PreparedStatement insert = h2.prepareStatement(
				"insert into VISTA_RPC (RPC_NAME, PATIENT_ID, STREAM, SITE_ID) values (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			insert.setString(1, storedRpcName);
			insert.setString(2, parameters.get(2));
			insert.setString(3, String.join("^", parameters.subList(3, parameters.size() - 1)));
			insert.setString(4, siteId);
			insert.executeUpdate();
			ResultSet key = insert.getGeneratedKeys();
			key.next();
			row.setLong(1, key.getLong(1));
		}
		return row.executeQuery();
	}

	private static Object delegate(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}

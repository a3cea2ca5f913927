/*
 * Gets the Cache driver connection from a pooled connection through the standard JDBC unwrap call.
 */
package gov.va.med.cds.persistence;

import com.intersys.jdbc.CacheConnection;

import java.sql.Connection;

public class JavaPooledCacheConnectionUnwrapper implements PooledConnectionUnwrapperInterface {

	/**
	 * JDBC unwrap throws SQLException when the wrapper cannot yield a CacheConnection.
	 */
	@Override
	public Connection unwrap(Connection wrapped) throws Exception {
		
		return wrapped.unwrap(CacheConnection.class);
	}

}

/*
 * Gets the Cache driver connection from a WebLogic pooled connection by casting it to WLConnection
 * and taking its vendor connection.
 */
package gov.va.med.cds.persistence;

import com.intersys.jdbc.CacheConnection;

import java.sql.Connection;

import weblogic.jdbc.extensions.WLConnection;

public class WeblogicPooledCacheConnectionUnwrapper implements PooledConnectionUnwrapperInterface {

	@Override
	public Connection unwrap(Connection wrapped) throws Exception {
		
		// Throws ClassCastException if the connection is not WebLogic-pooled or its vendor
		// connection is not a CacheConnection.
		return ((CacheConnection) ((WLConnection) wrapped).getVendorConnection());
	}

}

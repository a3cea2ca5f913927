/*
 * Stand-in for the application server's pooled connection extension: the pooled connection that
 * hands out the driver's own connection.
 */
package weblogic.jdbc.extensions;

import java.sql.Connection;
import java.sql.SQLException;

public interface WLConnection extends Connection {

	Connection getVendorConnection() throws SQLException;
}

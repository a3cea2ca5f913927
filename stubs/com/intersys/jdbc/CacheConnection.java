/*
 * Stand-in for the connection class of the VistA sites' database driver (InterSystems Cache):
 * the physical connection that the pooled-connection unwrappers hand to the stored-procedure work.
 */
package com.intersys.jdbc;

import java.sql.Connection;

public interface CacheConnection extends Connection {
}

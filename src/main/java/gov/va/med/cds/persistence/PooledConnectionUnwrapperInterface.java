package gov.va.med.cds.persistence;

import java.sql.Connection;

/*
 * Abstracts the app server specific way of unwrapping a pooled
 * connection into the underlying Cache connection.
 */
public interface PooledConnectionUnwrapperInterface {
	
	/**
	 * Implementations may throw any exception type, so callers must catch broadly.
	 */
	Connection unwrap(Connection wrapped) throws Exception;
}

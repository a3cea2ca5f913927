package gov.va.med.cds.persistence.hibernate.common;

import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.ReadException;

import java.util.List;

import org.hibernate.Session;

/**
 * Interface for business logic that must be performed before DAO queries are executed.
 */
public interface VistaPreQueryExecutionInterface {
    
    /**
     * Returns the row ids a DAO query should use, given the session, the filter and a starting
     * list of row ids.
     */
    public List getRowIds(Session aSession, EntryFilterInterface aFilter, List rowIds) throws ReadException;

}

/*
 * Writes clinical and patient records through Hibernate. Each entry point casts the incoming dom4j
 * Element, unmarshals it into a mapped entity, saves, updates or deletes that entity in the
 * template's current session, then flushes. For templates listed in logicalDeleteTemplateIdsMap, a
 * status element inside the record decides each Delete: the value "1" turns it into an update, and
 * anything else deletes the record. Constraint violations are rewrapped as
 * HibernateConstraintViolationException, PersistenceException passes through unchanged, and any
 * other failure becomes HDRII_OPERATION_FAILED carrying the root cause message.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.clinicaldata.Operation;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.persistence.DeleteException;
import gov.va.med.cds.persistence.PersistenceException;
import gov.va.med.cds.persistence.WritePersistenceManagerInterface;
import gov.va.med.cds.rules.BooleanRuleInterface;
import gov.va.med.cds.util.LogMessageUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.dom4j.Element;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.GenericJDBCException;

/**
 * Provides a mechanism to write data via the hibernate based objects mapped to the CDS Data Model
 */
public class WriteableHibernatePersistenceManager extends AbstractHibernatePersistenceManager implements WritePersistenceManagerInterface {

	/**
	 * Compared with String.equals against the status element's text, so only an exact "1" counts;
	 * " 1" or "01" lead to a physical delete.
	 */
	private static final String LOGICAL_DELETE_VALUE = "1";
	
	private List<BooleanRuleInterface> rules;
	private String cdsAppName;
	/**
	 * Maps a template id to the name of the element whose value picks a logical or physical
	 * delete; it must be injected before any Delete request reaches either entry point.
	 */
	private Map<String, String> logicalDeleteTemplateIdsMap;
	
	@SuppressWarnings("boxing")
	@Override
	public boolean isApplicable(Object clinicalDataObject) throws PersistenceException {
		// The rules act as an OR: the loop stops at the first rule that returns true, and an empty
		// rules list leaves the result false.
		boolean isApplicable = false;
		for (BooleanRuleInterface r : rules) {
			isApplicable = r.evaluate(clinicalDataObject);
			if(isApplicable) {
				break;
			}
		}
		return isApplicable;
	}
	@Override
	public String performCUADOnClinicalData(String templateId, Operation operation, Object aObject, DomainEntryPoint domainEntryPoint)
	throws PersistenceException  {
		Session session = null;
        String result = "";
		try {
	        // The session is neither opened nor closed here; the write joins whatever session is
	        // current for this template's factory.
	        session = this.getSessionFactory(templateId).getCurrentSession();
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(LogMessageUtil.buildMessage(templateId, null, this.cdsAppName, operation.name() + aObject));	
			}

			//The Object that needs to persist is actually an xml in the form of Element that needs to
			//be unmarshalled to Object; the Element is kept for the logical delete check
			Element record = (Element) aObject;
			// aObject is replaced by the unmarshalled entity, while record keeps the raw XML that
			// deleteOrUpdateData searches.
			aObject = unmarshalElementToObject(record, domainEntryPoint);

			switch(operation) {
        		case Create:
        			result = createData(session, aObject);
        			break;
    			// Both branches end in a break, so the inner break only leaves the case earlier;
    			// it changes nothing.
    			case Delete:
    			    if(logicalDeleteTemplateIdsMap.containsKey(templateId)) {
                        deleteOrUpdateData(session, record, aObject, logicalDeleteTemplateIdsMap.get(templateId));
    			    } else {
        				deleteData(session, aObject);
                        break;
    			    }
        			break;
        		case Update:
        			updateData(session, aObject);
        			break;
            default:
                throw new UnsupportedOperationException
                           (String.format("The %s operation is not supported by the WriteableHibernatePersistenceManager.", 
                                          operation.toString()));
			}
			// Flushing here sends pending SQL at once, so constraint and JDBC errors are raised
			// inside this try and translated below rather than surfacing later.
			session.flush();
		} catch(ConstraintViolationException e) {
			// This catch comes before the generic Exception handler so constraint violations keep
			// their own exception type.
			throw new HibernateConstraintViolationException(e);
        } catch(PersistenceException e) {
            throw e;
        } catch(Exception e) {
            // Uses the deepest cause's message, usually the database error text, and falls back to
            // the top exception's message when there is no cause.
            String rootCauseMessage = ExceptionUtils.getRootCause(e) == null ? e.getMessage() : ExceptionUtils.getRootCause(e).getMessage();
            throw new PersistenceException(ErrorCodeEnum.HDRII_OPERATION_FAILED, e, operation.name(), rootCauseMessage, domainEntryPoint.getName());
		}
		// Only Create fills the result, with the generated identifier as text; Update and Delete
		// return an empty string.
		return result;
	}
	
    private void deleteOrUpdateData(Session session, Element record, Object aObject, String elementName) throws InstantiationException, IllegalAccessException {
        // The ".//" XPath searches the record itself, not the other records of its document, for
        // the first element with this name; the entity unmarshalled from the record is updated or deleted.
        Element recordStatus = (Element) record.selectSingleNode(String.format(".//%s", elementName));
        // For an element name such as status, a record holding <status>1</status> is updated,
        // while <status>0</status> or a record without that element is deleted.
        if(recordStatus != null && recordStatus.getStringValue().equals(LOGICAL_DELETE_VALUE)) {
            updateData(session, aObject);
        } else {
            deleteData(session, aObject);
        }
        
    }
	private void deleteData(Session session, Object aObject) {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(LogMessageUtil.buildMessage(null, null, this.cdsAppName, "record to delete: " + aObject));	
		}
		try {
			// Only GenericJDBCException is turned into DeleteException here; other exceptions
			// reach the caller's catch blocks.
			session.delete(aObject);
		}catch (GenericJDBCException e) {
    		throw new DeleteException(ErrorCodeEnum.HIBERNATE_DELETE_FAILURE, e);
    	}
	}
	private String createData(Session session, Object aObject) {
		// save returns the generated identifier, and its toString() becomes the Create result.
		return session.save(aObject).toString();
	}
	/**
	 * Protected so a subclass can replace the update step, including the logical-delete path,
	 * which also calls this method.
	 */
	protected void updateData(Session session, Object aObject)
			throws InstantiationException, IllegalAccessException {
		//let the Hibernate mapping handle the update.
		//subclasses can override if they want to handle update differently.
		session.update(aObject);
	}
	
	public void setRules(List<BooleanRuleInterface> rules) {
		this.rules = rules;
	}
	public void setCdsAppName(String cdsAppName) {
		this.cdsAppName = cdsAppName;
	}
	public void setLogicalDeleteTemplateIdsMap(Map<String, String> logicalDeleteTemplateIdsMap) {
		this.logicalDeleteTemplateIdsMap = logicalDeleteTemplateIdsMap;
	}
	
    @Override
    public String performCUADOnPatientsData(String templateId, String requestId, Operation operation, Object aObject, DomainEntryPoint domainEntryPoint) throws PersistenceException {
        Session session = null;
        String result = "";
        try {
            session = this.getSessionFactory(templateId).getCurrentSession();

            //The Object that needs to persist is actually an xml in the form of Element that needs to
            //be unmarshalled to Object; the Element is kept for the logical delete check
            Element record = (Element) aObject;
            // Unlike the clinical path, the debug log is written after unmarshalling, so it shows
            // the entity rather than the raw Element.
            aObject = unmarshalElementToObject(record, domainEntryPoint);
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(LogMessageUtil.buildMessage(templateId, null, this.cdsAppName, operation.name() + aObject));
            }

            switch(operation) {
                case Create:
                    result = createData(session, aObject);
                    break;
                case Delete:
                    if(logicalDeleteTemplateIdsMap.containsKey(templateId)) {
                        deleteOrUpdateData(session, record, aObject, logicalDeleteTemplateIdsMap.get(templateId));
                        } else {
                            deleteData(session, aObject);
                            break;
                        }
                    break;
                case Update:
                    updateData(session, aObject);
                    break;
            default:
                throw new UnsupportedOperationException
                           (String.format("The %s operation is not supported by the WriteableHibernatePersistenceManager.", 
                                          operation.toString()));
            }
        
                 // Same flush and translation as in performCUADOnClinicalData, so errors raised by
                 // the pending SQL surface here.
                 session.flush();
        } catch(ConstraintViolationException e) {

            throw new HibernateConstraintViolationException(e);
        } catch(PersistenceException e) {
            throw e;
        } catch(Exception e) {
            String rootCauseMessage = ExceptionUtils.getRootCause(e) == null ? e.getMessage() : ExceptionUtils.getRootCause(e).getMessage();
            throw new PersistenceException(ErrorCodeEnum.HDRII_OPERATION_FAILED, e, operation.name(), rootCauseMessage, domainEntryPoint.getName());
        }
        return result;
    }
}

/*
 * Holds the database login timeout in a static field shared by every instance, and passes it to
 * the JDBC DriverManager when it is set. As a Spring InitializingBean, it makes startup fail if no
 * timeout was set before properties are complete.
 */
package gov.va.med.cds.persistence;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exception.InitializationException;

import java.sql.DriverManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class DBConnectionHandler implements InitializingBean {
   
    private static final Log logger = LogFactory.getLog(DBConnectionHandler.class);    
    private static String  dbLoginTimeout = null;

    public static String getDbLoginTimeout() {
        return dbLoginTimeout;
    }

    /**
     * The value is seconds as a decimal string. For example, "30" sets a JVM-wide 30-second login
     * timeout, and non-numeric text throws NumberFormatException.
     */
    public static void setDbLoginTimeout(String loginTimeout) {
        dbLoginTimeout = loginTimeout;
        DriverManager.setLoginTimeout(Integer.parseInt(loginTimeout));        
    }
    
    @Override
    public void afterPropertiesSet() throws Exception {
                
        // Only null is checked, so the static setter must run before Spring calls this method.
        if (dbLoginTimeout == null) {
            throw new InitializationException(ErrorCodeEnum.DB_LOGIN_TIMEOUT_NOT_CONFIGURED_AND_NULL);
        }
        
    }
}

/*
 * Declares a single boolean enabled property with a getter and a setter.
 */
package gov.va.med.cds.util;

public interface PerformanceLogMBeanInterface {
    public boolean isEnabled();
    public void setEnabled(boolean enabled);   
}

/*
 * Exposes the accepted non-VistA assigning facilities so they can be read, added and removed at
 * run time.
 */
package gov.va.med.cds.transaction;

import java.util.List;

public interface ValidNonVistaSitesMBeanInterface {
    public List<String> getValidNonVistaSites();
    public void addValidNonVistaSite(String validNonVistaSite);
    public void removeValidNonVistaSite(String validNonVistaSite);
}

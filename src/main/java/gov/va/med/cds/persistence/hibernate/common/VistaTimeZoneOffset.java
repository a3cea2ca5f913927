package gov.va.med.cds.persistence.hibernate.common;

import java.util.HashMap;

/**
 * Utility class used to look up a VistA Time Zone Offset string for a specific facility site id.
 */
public class VistaTimeZoneOffset {

    /**
     * Shared across all callers; stays null until setFacilityIdTimeZoneMap is called.
     */
    private static HashMap<String, String> facilityIdTimeZoneMap = null;

    /**
     * Return a String containing the Time Zone Offset for VistA Site Id aFacilityIdStr, or null if the site id is not
     * configured.
     */
    public static String getTimeZone(final String aFacilityIdStr) {
        // A facility id that is absent returns null, as does one mapped to a null value.
        if (facilityIdTimeZoneMap.containsKey(aFacilityIdStr) == false) {
            return null;
        }

        return facilityIdTimeZoneMap.get(aFacilityIdStr);
    }

    /**
     * Replaces the whole map for every caller; the map passed in is used as is.
     */
    public static void setFacilityIdTimeZoneMap(HashMap<String, String> aFacilityIdTimeZoneMap) {
        facilityIdTimeZoneMap = aFacilityIdTimeZoneMap;
    }

}

package gov.va.med.cds.tfs.util;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;
import gov.va.med.cds.clinicaldata.DomainEntryPointWrapper;
import gov.va.med.cds.clinicaldata.EntryFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the comma lists of a filter's .meta values into filter metadata.
 */
public class FilterMetaDataHelper {

	/**
	 * @param vhimVersions e.g. "Vhim_4_00, Vhim_4_01"; null gives none
	 * @return the trimmed, non-blank versions in their order
	 */
	public static String[] buildVhimVersions(String vhimVersions) {
		// For example, " Vhim_4_00, ,Vhim_4_01 " gives Vhim_4_00 and Vhim_4_01.
		return split(vhimVersions).toArray(new String[0]);
	}

	/**
	 * @param entryPoints names of DomainEntryPoint constants, e.g. "LabTestPromise, ClinicalReminder"
	 * @return one entry filter without xpath per entry point
	 * @throws IllegalArgumentException for a name that is no DomainEntryPoint constant
	 */
	public static Set<EntryFilter> buildEntryFilters(String entryPoints) {
		// A HashSet keeps no order of the names.
		Set<EntryFilter> entryFilters = new HashSet<EntryFilter>();
		for (String entryPoint : split(entryPoints)) {
			// valueOf needs the exact, case-sensitive constant name after trimming.
			entryFilters.add(new EntryFilter(new DomainEntryPointWrapper(DomainEntryPoint.valueOf(entryPoint))));
		}
		return entryFilters;
	}

	/**
	 * Package-private because TemplateMetaDataHelper uses it too. Null or empty text gives an
	 * empty list.
	 */
	static List<String> split(String commaList) {
		List<String> values = new ArrayList<String>();
		if (commaList != null) {
			// For example, "A,,B," gives A and B; blank pieces are skipped.
			for (String value : commaList.split(",")) {
				if (value.trim().length() > 0) {
					values.add(value.trim());
				}
			}
		}
		return values;
	}
}

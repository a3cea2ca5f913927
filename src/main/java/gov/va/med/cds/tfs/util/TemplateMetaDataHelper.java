package gov.va.med.cds.tfs.util;

import gov.va.med.cds.clinicaldata.DomainEntryPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Converts the VHIM versions and domain entry points of template metadata between their text form
 * in .meta files ("v1, v2" and "[A, B]") and their object form.
 */
public class TemplateMetaDataHelper {

	/**
	 * @return the names of the entry points, in set order; null for null
	 */
	public static Collection<String> getEntryPoints(Set<DomainEntryPoint> domainEntryPoints) {
		if (domainEntryPoints == null) {
			return null;
		}
		// buildEntryPoints reads constant names with valueOf, so text written from this list reads
		// back only where getName equals the constant name.
		List<String> names = new ArrayList<String>();
		for (DomainEntryPoint domainEntryPoint : domainEntryPoints) {
			names.add(domainEntryPoint.getName());
		}
		return names;
	}

	/**
	 * @param vhimVersions comma-separated versions, or null
	 * @return the trimmed versions; none for null or blank text
	 */
	public static String[] buildVhimVersions(String vhimVersions) {
		// Same rules as FilterMetaDataHelper.buildVhimVersions.
		return FilterMetaDataHelper.buildVhimVersions(vhimVersions);
	}

	/**
	 * @param entryPoints entry point names as a Collection prints them ("[A, B]"), brackets
	 *        optional, or null
	 * @return the entry points; none for null or blank text
	 * @throws IllegalArgumentException for a name that is no entry point
	 */
	public static Set<DomainEntryPoint> buildEntryPoints(String entryPoints) {
		// A TreeSet orders entry points by enum declaration order, not by their order in the text;
		// duplicates collapse.
		Set<DomainEntryPoint> domainEntryPoints = new TreeSet<DomainEntryPoint>();
		if (entryPoints != null) {
			// Strips one leading '[' and one trailing ']' after trimming; for example,
			// "[LabTestPromise, ClinicalReminder]" gives both constants.
			for (String name : FilterMetaDataHelper.split(entryPoints.trim().replaceAll("^\\[|\\]$", ""))) {
				domainEntryPoints.add(DomainEntryPoint.valueOf(name));
			}
		}
		return domainEntryPoints;
	}
}

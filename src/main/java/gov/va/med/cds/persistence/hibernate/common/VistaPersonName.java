package gov.va.med.cds.persistence.hibernate.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A person name in the VistA form "FAMILY,GIVEN MIDDLE SUFFIX", e.g. "SMITH,JOHN A JR". The
 * family name is the text before the first comma. Of the words after it, a leading courtesy word
 * (DR, MR, ...) is the prefix, trailing generational words (JR, III, ...) are the suffix, trailing
 * degrees (MD, PHD, ...) are the title, the first remaining word is the given name and the rest
 * is the middle name. Parts that are absent are empty.
 */
public class VistaPersonName {

	private static final List<String> PREFIXES = Arrays.asList("DR", "MR", "MRS", "MS", "MISS", "REV", "FR");
	private static final List<String> SUFFIXES = Arrays.asList("JR", "SR", "I", "II", "III", "IV", "V", "VI",
			"VII", "VIII", "IX", "X");
	private static final List<String> TITLES = Arrays.asList("MD", "DO", "DDS", "DMD", "PHD", "RN", "LPN", "NP",
			"PA", "ESQ");

	private String prefix = "";
	private String given = "";
	private String middle = "";
	private String family = "";
	private String suffix = "";
	private String title = "";

	public VistaPersonName(String vistaName) {
		// A null name throws. Without a comma, the whole text is the family name and every other
		// part stays empty.
		int comma = vistaName.indexOf(',');
		family = (comma < 0 ? vistaName : vistaName.substring(0, comma)).trim();
		List<String> words = new ArrayList<String>();
		if (comma >= 0) {
			// Further commas count as spaces, so "SMITH,JOHN,A" gives the given name JOHN and the
			// middle name A.
			for (String word : vistaName.substring(comma + 1).replace(',', ' ').trim().split("\\s+")) {
				if (word.length() > 0) {
					words.add(word);
				}
			}
		}
		// A courtesy word is a prefix only when another word follows it, so for "SMITH,DR" DR is
		// the given name.
		if (words.size() > 1 && PREFIXES.contains(plain(words.get(0)))) {
			prefix = words.remove(0);
		}
		// Titles are taken before suffixes. So "SMITH,JOHN JR MD" gives suffix JR and title MD,
		// while "SMITH,JOHN MD JR" leaves MD as the middle name.
		title = takeTrailing(words, TITLES);
		suffix = takeTrailing(words, SUFFIXES);
		if (!words.isEmpty()) {
			given = words.remove(0);
			middle = String.join(" ", words);
		}
	}

	/**
	 * Removes the trailing words found in the list, keeping at least the given name.
	 */
	private static String takeTrailing(List<String> words, List<String> known) {
		List<String> taken = new ArrayList<String>();
		// At least one word is always left for the given name.
		while (words.size() > 1 && known.contains(plain(words.get(words.size() - 1)))) {
			taken.add(0, words.remove(words.size() - 1));
		}
		return String.join(" ", taken);
	}

	private static String plain(String word) {
		// Matching ignores dots and case, so "Jr." is a suffix, but it keeps its original
		// spelling.
		return word.replace(".", "").toUpperCase();
	}

	public boolean hasNameComponents() {
		// This is false only when the input is blank or holds nothing but commas and spaces.
		return (prefix + given + middle + family + suffix + title).length() > 0;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getGiven() {
		return given;
	}

	public String getMiddle() {
		return middle;
	}

	public String getFamily() {
		return family;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getTitle() {
		return title;
	}
}

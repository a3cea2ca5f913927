/*
 * Stand-in for the person identity correlation service: answers from a correlation file that the
 * user fills, one correlated identifier a line:
 *   nationalId,assigningAuthority,assigningFacility,identity
 * Blank lines and lines starting with # are skipped. The file is read on every call, so it can be
 * changed while the service runs; a missing file correlates nothing.
 */
package gov.va.med.cds.common.person.correlation;

import gov.va.med.cds.filter.PersonIdentifierBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;

public class PersonIdentifierCorrelationFileService implements PersonIdentifierCorrelationServiceInterface {

	private final File correlationFile;

	public PersonIdentifierCorrelationFileService(File correlationFile) {
		this.correlationFile = correlationFile;
	}

	/**
	 * @return the identifiers the file lists for the identity of the given identifier (the
	 *         national id)
	 */
	public Collection<PersonIdentifierInterface> obtainPersonIdentifiers(PersonIdentifierInterface personIdentifier) {
		Collection<PersonIdentifierInterface> identifiers = new ArrayList<PersonIdentifierInterface>();
		if (!correlationFile.isFile()) {
			return identifiers;
		}
		try {
			for (String line : Files.readAllLines(correlationFile.toPath(), StandardCharsets.UTF_8)) {
				String[] fields = line.split(",", -1);
				if (line.trim().startsWith("#") || fields.length != 4
						|| !fields[0].trim().equals(personIdentifier.getIdentity())) {
					continue;
				}
				identifiers.add(PersonIdentifierBuilder.build(fields[1].trim(), fields[2].trim(), fields[3].trim()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return identifiers;
	}
}

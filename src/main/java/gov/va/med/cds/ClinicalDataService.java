package gov.va.med.cds;

import gov.va.med.cds.config.BeanConstantsInterface;
import gov.va.med.cds.request.RequestProcessorInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The start of the service: loads the Spring context and runs each command against the service bean
 * that BeanConstantsInterface names, printing the response document as XML. One command given as the
 * program's arguments runs and exits; with no arguments, commands are read one per line from standard
 * input until its end, and the service (with its MBeans) stays up meanwhile.
 */
public class ClinicalDataService {

	/**
	 * Also the answer when a command's file cannot be read, so a missing file and a malformed
	 * command look the same to the caller.
	 */
	static final String USAGE = "usage: read <templateId> <filterId> <requestId> <filterXmlFile>"
			+ " | create|update|delete|append|createOrUpdate <templateId> <requestId> <requestXmlFile>";

	private final RequestProcessorInterface requestProcessor;

	public ClinicalDataService(RequestProcessorInterface requestProcessor) {
		this.requestProcessor = requestProcessor;
	}

	public static void main(String[] args) throws IOException {
		// Closing the context at the end of this block shuts down its beans, after the single
		// command or once standard input ends.
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("cdsContext.xml")) {
			ClinicalDataService service = new ClinicalDataService(context.getBean(
					BeanConstantsInterface.CLINICAL_DATA_SERVICE_SYNCHRONOUS_BEAN_ID, RequestProcessorInterface.class));
			if (args.length > 0) {
				System.out.println(service.run(args));
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					if (!line.trim().isEmpty()) {
						// Trimmed first so leading blanks give no empty first word; since words
						// split on whitespace, a file path cannot contain spaces.
						System.out.println(service.run(line.trim().split("\\s+")));
					}
				}
			}
		}
		// Exits explicitly, so the program ends even if threads that are not daemons are still
		// running.
		System.exit(0);
	}

	/**
	 * Runs one command and answers the response document as XML, or the usage message for a command
	 * it cannot parse or a file it cannot read.
	 */
	public String run(String... command) {
		if (command.length == 5 && command[0].equals("read")) {
			String filter = readFile(command[4]);
			return filter == null ? USAGE
					: requestProcessor.readClinicalData(command[1], filter, command[2], command[3]).asXML();
		}
		// Every other operation needs exactly four words; a wrong count answers the usage message
		// before the operation name is looked at.
		String request = command.length == 4 ? readFile(command[3]) : null;
		if (request == null) {
			return USAGE;
		}
		switch (command[0]) {
		case "create":
			return requestProcessor.createClinicalData(request, command[1], command[2]).asXML();
		case "update":
			return requestProcessor.updateClinicalData(request, command[1], command[2]).asXML();
		case "delete":
			return requestProcessor.deleteClinicalData(request, command[1], command[2]).asXML();
		case "append":
			return requestProcessor.appendClinicalData(request, command[1], command[2]).asXML();
		case "createOrUpdate":
			return requestProcessor.createOrUpdateClinicalData(request, command[1], command[2]).asXML();
		default:
			return USAGE;
		}
	}

	/**
	 * Answers null instead of throwing on any failure, an unreadable file or an invalid path
	 * alike; the content is decoded as UTF-8.
	 */
	private static String readFile(String file) {
		try {
			return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}

/*
 * Codi mail report built from .eml files in one download directory. Pending messages are the .eml
 * files directly in that directory plus those in its in_progress subfolder; sent messages are
 * those in its sent subfolder. Each file becomes an EmailTransferElement through the element
 * builder. Reports are saved under reports/codi_mail, and transfers use an email SFTP strategy
 * config with an upload folder derived from the mail folder name.
 */
package it.renvalor.transferclient.report;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.model.EmailTransferElement;
import it.renvalor.transferclient.model.builder.TransferElementBuilder;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.config.EmailSftpTransferStrategyConfig;
import it.renvalor.transferclient.transfer.config.TransferStrategyConfig;
import it.renvalor.transferclient.utils.Predicates;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * CODI MAIL specific implementation of the report
 */
public class MailArchiveReport extends AbstractMailReport<EmailTransferElement> {

	/**
	 * The directory CodiMailReportHandler lists when looking up an account's reports.
	 */
	public static final Path REPORT_IMPL_PATH = Paths.get(REPORTS_PATH, "codi_mail");
	private Logger log = Logger.getLogger(getClass().getName());

	/**
	 * Private so instances are made only through Builder, whose build() fills the message sets.
	 */
	private MailArchiveReport() {
	}

	public static class Builder
			extends AbstractMailReport.Builder<EmailTransferElement, MailArchiveReport.Builder, MailArchiveReport> {
		public Builder() {
			super(new MailArchiveReport());
		}
	}

	@Override
	public void populateRequiredProperties(Properties properties) {
		// Base entries go in first; the upload folder is then TO_WORK with the mail folder name
		// appended and no separator, so "INBOX" gives "TO_WORKINBOX".
		super.populateRequiredProperties(properties);
		// upload the mail folder's files into its "TO_WORK" remote folder
		properties.putVolatile(Property.SFTP_UPLOAD_FOLDER, "TO_WORK" + getMailFolder());
	}

	private Set<EmailTransferElement> loadFailedMessages(Path dirToHandle) throws IOException {
		Set<Path> notSentEmlFiles;
		// Depth 1 covers the directory and its direct children only; the sent and in_progress
		// subfolders are not descended into, so sent files are not counted as pending.
		try (Stream<Path> walk = Files.walk(dirToHandle, 1)) {
			notSentEmlFiles = walk
					.filter(p -> p.getFileName().toString().endsWith(".eml")).collect(Collectors.toSet());
		}
		// The in_progress folder is optional; its .eml files join the same set, so pending counts
		// both locations.
		if (Files.exists(dirToHandle.resolve("in_progress"))) {
			try (Stream<Path> walk = Files.walk(dirToHandle.resolve("in_progress"), 1)) {
				notSentEmlFiles
						.addAll(walk
								.filter(p -> p.getFileName().toString().endsWith(".eml")).collect(Collectors.toSet()));
			}
		}
		log.fine("pending items: " + notSentEmlFiles.size());
		// Null elements from the builder are filtered out, so the returned set can be smaller than
		// the logged file count.
		return notSentEmlFiles.stream().map(this::toTransferElement).filter(Predicates.nonNull())
				.collect(Collectors.toSet());
	}

	private Set<EmailTransferElement> loadTransferedMessages(Path dirToHandle) throws IOException {
		Set<Path> sentEmlFiles;
		// Without a sent subfolder the transferred set is empty rather than an error.
		if (Files.exists(dirToHandle.resolve("sent"))) {
			try (Stream<Path> walk = Files.walk(dirToHandle.resolve("sent"), 1)) {
				sentEmlFiles = walk
						.filter(p -> p.getFileName().toString().endsWith(".eml")).collect(Collectors.toSet());
			}
			log.fine("sent items: " + sentEmlFiles.size());
		} else {
			sentEmlFiles = Collections.emptySet();
		}
		return sentEmlFiles.stream().map(this::toTransferElement).filter(Predicates.nonNull())
				.collect(Collectors.toSet());

	}

	private EmailTransferElement toTransferElement(Path emlFile) {
		// The cast assumes the builder for email files produces an EmailTransferElement; any other
		// type raises ClassCastException.
		return (EmailTransferElement) TransferElementBuilder.createFromEmailFile(emlFile).build();
	}

	@Override
	protected Path getSavedReportsPath() {
		return REPORT_IMPL_PATH;
	}

	@Override
	protected Set<EmailTransferElement> loadFailed(Path dirToHandle) throws IOException {
		return loadFailedMessages(dirToHandle);
	}

	@Override
	protected Set<EmailTransferElement> loadTransfered(Path dirToHandle) throws IOException {
		return loadTransferedMessages(dirToHandle);
	}

	@Override
	public TransferStrategyConfig getTrasferStrategyConfig(Properties properties, EventNotifier eventNotifier)
			throws MissingPropertyException {
		// The properties argument is not read; only the event notifier is passed to the config.
		return new EmailSftpTransferStrategyConfig(eventNotifier);
	}
}

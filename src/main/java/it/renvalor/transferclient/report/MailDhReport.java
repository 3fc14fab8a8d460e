/*
 * Builds a mail report from one directory by listing pending files (in the directory and its
 * optional in_progress subfolder) and sent files (its sent subfolder), then turning each listed
 * path into a TransferElement. The two listings share one acceptance test (a ReceiptFileFilter
 * match or a .zip extension) and one path-to-element conversion that drops unrecognised files. The
 * report also chooses the transfer configuration for resends from the connection properties, and
 * writes an upload folder into the properties on top of the superclass's values.
 */
package it.renvalor.transferclient.report;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.listingfilters.ReceiptFileFilter;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.model.builder.TransferElementBuilder;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.config.ReceiptSftpTransferStrategyConfig;
import it.renvalor.transferclient.transfer.config.ReceiptWsTransferStrategyConfig;
import it.renvalor.transferclient.transfer.config.TransferStrategyConfig;
import it.renvalor.transferclient.utils.Extensions;
import it.renvalor.transferclient.utils.Predicates;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Mail report over a directory of receipt transfers: pending items are receipts (an _MT_ xml with
 * its p7m) and zip files in the directory and its in_progress subfolder, and transferred items are
 * files in its sent subfolder.
 */
public class MailDhReport extends AbstractMailReport<TransferElement> {
	/**
	 * Reports of this kind are saved under the shared reports root, in a dh_mail subfolder.
	 */
	public static final Path REPORT_IMPL_PATH = Paths.get(REPORTS_PATH, "dh_mail");

	private Logger log = Logger.getLogger(getClass().getName());

	@Override
	protected Path getSavedReportsPath() {
		return REPORT_IMPL_PATH;
	}

	@Override
	protected Set<TransferElement> loadFailed(Path dirToHandle) throws IOException {
		Set<Path> notSentFiles;
		// Files.list reads only one level, and try-with-resources closes the directory handle.
		try(Stream<Path> list = Files.list(dirToHandle)) {
			notSentFiles = list.filter(MailDhReport::isReceiptOrZip)
					.collect(Collectors.toSet());
		}
		// The in_progress subfolder is optional; its matches join the same set, and paths in
		// different folders stay distinct even when their file names are equal.
		if(Files.exists(dirToHandle.resolve("in_progress"))) {
			try(Stream<Path> inProgressList = Files.list(dirToHandle.resolve("in_progress"))) {
				notSentFiles.addAll(inProgressList.filter(MailDhReport::isReceiptOrZip)
						.collect(Collectors.toSet()));
			}
		}
		log.fine("pending items: " + notSentFiles.size());
		// Paths that toTransferElement cannot convert come back as null and are filtered out, so
		// the count logged above can be larger than the returned set.
		return notSentFiles.stream().map(this::toTransferElement).filter(Predicates.nonNull()).collect(Collectors.toSet());
	}

	/**
	 * The filter lambda cannot throw a checked exception, so an IOException from the filter
	 * surfaces from loadFailed as UncheckedIOException, not as IOException.
	 */
	private static boolean isReceiptOrZip(Path p) {
		try {
			return new ReceiptFileFilter().accept(p) || Extensions.checkExtensionIgnoreCase(p.getFileName().toString(), "zip");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A resend goes, like the first send, into the "in" upload folder.
	 */
	@Override
	public void populateRequiredProperties(Properties properties) {
		// The superclass fills its properties first, so the upload folder set next replaces any
		// earlier value for that key.
		super.populateRequiredProperties(properties);
		properties.putVolatile(Property.SFTP_UPLOAD_FOLDER, "in");
	}

	@Override
	protected Set<TransferElement> loadTransfered(Path dirToHandle) throws IOException {
		Set<Path> sentFiles;
		// The filter below wraps IOException in a RuntimeException; this outer catch unwraps it so
		// callers still see an IOException, and any other runtime exception is rethrown unchanged.
		try {
			if(Files.exists(dirToHandle.resolve("sent"))) {
				try (Stream<Path> list = Files.list(dirToHandle.resolve("sent"))) {
					sentFiles = list.filter(p -> {
						try {
							return new ReceiptFileFilter().accept(p)
											|| Extensions.checkExtensionIgnoreCase(p.getFileName().toString(), "zip");
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}).collect(Collectors.toSet());
					log.fine("sent items: " + sentFiles.size());
				}
			} else {
				// With no sent subfolder the report has no transferred items rather than failing.
				sentFiles = Collections.emptySet();
			}
		} catch (RuntimeException e) {
			if(e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			} else {
				throw e;
			}
		}
		return sentFiles.stream().map(this::toTransferElement).filter(Predicates.nonNull()).collect(Collectors.toSet());
	}

	/**
	 * Returns null for any file that does not become an element: an xml without "_MT_", an xml
	 * whose receipt is missing, or a file that is neither xml nor zip. In the missing-receipt case
	 * both severe messages are logged.
	 */
	private TransferElement toTransferElement(Path file) {
		if(Extensions.checkExtensionIgnoreCase(file.getFileName().toString(), "xml")) {
			if(file.toAbsolutePath().getParent() != null) {
				if(!file.getFileName().toString().contains("_MT_")) return null;
				// Takes the name up to the first "_MT_", so "ABC_MT_001.xml" gives "ABC", and the
				// receipt looked for beside it is "ABC.xml.p7m".
				String fName = file.getFileName().toString().substring(0, file.getFileName().toString().indexOf("_MT_"));
				Path receiptFile = file.getParent().resolve(fName + ".xml.p7m");
				if(Files.exists(receiptFile)) {
					return TransferElementBuilder.createFromReceiptFile(receiptFile, file).build();
				} else {
					log.severe("receipt file file non trovato per il descrittore: " + file);
				}
			}
		} else if(Extensions.checkExtensionIgnoreCase(file.getFileName().toString(), "zip")) {
			return TransferElementBuilder.createFromZipFile(file).build();
		}
		log.severe("file non riconosciuto: " + file);
		return null;
	}

	/**
	 * SSH_HOST wins when both SSH_HOST and WS_URL are set. When neither is set, the exception
	 * names both keys joined by ';'.
	 */
	@Override
	public TransferStrategyConfig getTrasferStrategyConfig(Properties properties, EventNotifier eventNotifier) throws MissingPropertyException {
		boolean sftpClient = properties.getProperty(Property.SSH_HOST, null) != null;
		boolean wsClient = properties.getProperty(Property.WS_URL, null) != null;
		if (sftpClient) {
			return new ReceiptSftpTransferStrategyConfig(eventNotifier);
		} else if (wsClient) {
			return new ReceiptWsTransferStrategyConfig(eventNotifier);
		} else {
			throw new MissingPropertyException(Property.SSH_HOST + ";" + Property.WS_URL);
		}
	}

	/**
	 * Each Builder wraps its own new MailDhReport, which the generic builder fills and returns.
	 */
	public static class Builder extends AbstractMailReport.Builder<TransferElement, MailDhReport.Builder, MailDhReport> {
		public Builder() {
			super(new MailDhReport());
		}
	}
}

/*
 * For each committed receipt or zip element, creates an empty placeholder file in the
 * ASYNC_WS_MONITOR_FILE_DIR folder. The placeholder is named after the receipt file, or after the
 * zip element's first file.
 */
package it.renvalor.transferclient.transfer;

import it.renvalor.transferclient.compat.StreamSupport;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.model.ReceiptTransferElement;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.model.ZipTransferElement;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SaveIssuedReceiptsSentOnAsyncWs implements CommitStrategy {
	private static final Logger log = Logger.getLogger(WriteLogSentFilesCommitStrategy.class.getName());
	private Path fileDir;

	/**
	 * A missing property throws MissingPropertyException. The folder is created up front so that
	 * createFile below has a parent.
	 */
	public SaveIssuedReceiptsSentOnAsyncWs(Properties properties) throws MissingPropertyException, IOException {
		fileDir = Paths.get(properties.getPropertyOrThrow(Property.ASYNC_WS_MONITOR_FILE_DIR));
		Files.createDirectories(fileDir);
	}

	@Override
	public void commit(Collection<TransferElement> elements) {
		// Elements of any other type are skipped.
		StreamSupport.stream(elements)
				.filter(e -> (e instanceof ReceiptTransferElement) || (e instanceof ZipTransferElement))
				.map(element -> {
					if(element instanceof ReceiptTransferElement) {
						return ((ReceiptTransferElement) element).getReceipt();
					} else {
						return element.getFiles()[0];
					}
				})
				.forEach(file -> {
					try {
						// Only the file name is kept, so a name that already exists makes
						// createFile throw FileAlreadyExistsException. That failure is logged, and
						// the other placeholders are still created.
						Files.createFile(fileDir.resolve(file.getFileName().toString()));
					} catch (IOException e) {
						log.log(Level.SEVERE, "unable to create file monitor placeholder for file: " + file.getFileName(), e);
					}
				});
	}

}

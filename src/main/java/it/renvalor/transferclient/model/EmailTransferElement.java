/*
 * Wraps a single saved email file. The file may be encrypted but never signed. On completion it
 * maps to a same-named file in a "sent" folder beside its parent directory. toMessage parses the
 * file into a MIME message, using the system properties as session settings.
 */
package it.renvalor.transferclient.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class EmailTransferElement extends AbstractTransferElement {

	private Path emailFile;

	public EmailTransferElement(final Path email) {
		emailFile = email;
	}

	@Override
	public Path[] getFiles() {
		return new Path[] { emailFile };
	}

	@Override
	public Map<Path, Path> getCompletedPaths() {
		Map<Path, Path> result = new HashMap<Path, Path>();
		try {
			// Errors creating the folder are ignored, and the target path is returned anyway.
			Files.createDirectories(emailFile.getParent().getParent().resolve("sent"));
		} catch (IOException e) {
		}
		// For example, /data/out/mail.eml maps to /data/sent/mail.eml.
		result.put(emailFile, emailFile.getParent().getParent().resolve("sent").resolve(emailFile.getFileName()));
		return result;
	}

	@Override
	public boolean canEncrypt(int i) {
		return i == 0;
	}

	@Override
	public TransferElement getBaseElement() {
		return this;
	}

	@Override
	public boolean canSign(int i) {
		return false;
	}

	public Message toMessage() throws IOException, MessagingException {
		return fileToMessage(emailFile);
	}

	private Message fileToMessage(final Path emlFile) throws IOException, MessagingException {
		// The stream is closed only after the MimeMessage constructor has read the whole message
		// from it.
		try (InputStream source = Files.newInputStream(emlFile);) {
			return new MimeMessage(Session.getInstance(System.getProperties()), source);
		}
	}

}

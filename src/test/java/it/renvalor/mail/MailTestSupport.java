package it.renvalor.mail;

import it.renvalor.transferclient.Preferences;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.upload.sftp.SftpTestSupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import stubs.mail.LocalMailServer;
import stubs.sftp.LocalSftpServer;

/**
 * Shared setup of the mail job tests: the data folder (System property read once by ProfileType and
 * AbstractReport, so it is set here before they load, unless another test set it first), the users
 * of the local IMAP and SFTP servers and the settings that point the program at them.
 */
public final class MailTestSupport {

	public static final String ACCOUNT = "pec_ufficio@local.test", PASSWORD = "pec-pw";
	public static final String SFTP_USER = "archivio", SFTP_PASSWORD = "sftp-pw";
	public static final String SENDER = "sdi01@" + LocalMailServer.RECEIPTS_DOMAIN;

	static {
		if (System.getProperty(Preferences.APP_PRIVATE_FOLDER_PROPERTY) == null) {
			try {
				System.setProperty(Preferences.APP_PRIVATE_FOLDER_PROPERTY, Files.createTempDirectory("mail-data").toString());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	private MailTestSupport() {
	}

	/** Sets the data folder if no test did; call before the first use of ProfileType or a report. */
	public static void init() {
	}

	/** Local midnight of today plus the given days, plus hours. */
	public static Date day(int days, int hours) {
		return Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).plusHours(hours).toInstant());
	}

	/** The mail profile settings (user layer) as the mail form writes them. */
	public static java.util.Properties mailProfile(LocalMailServer mail, String folder, Date from) {
		Properties p = new Properties(null);
		p.putUserProperty(Property.MAIL_ACCOUNT, ACCOUNT);
		p.putUserProperty(Property.MAIL_PASSWORD, PASSWORD);
		p.putUserProperty(Property.MAIL_IMAP_SERVER, "127.0.0.1");
		p.putUserProperty(Property.MAIL_IMAP_PORT, mail.getPort());
		p.putUserProperty(Property.IMAP_PROTOCOL, "imap");
		p.putUserProperty(Property.MAIL_FOLDER_LIST, folder);
		p.putUserProperty(Property.MAIL_FOLDER_FROM_DATE, folder + "->" + from.getTime());
		p.putUserProperty(Property.ARCHIVE_SERVER, "locale");
		return userLayer(p);
	}

	/** The archive server settings as the server form writes them, plus port and host-key policy. */
	public static java.util.Properties sftpServer(int port) {
		return userLayer(SftpTestSupport.localServerSettings(port, SFTP_USER, SFTP_PASSWORD));
	}

	private static java.util.Properties userLayer(Properties p) {
		try {
			Path file = Files.createTempFile("settings", ".properties");
			p.saveUserProperties(file);
			java.util.Properties result = new java.util.Properties();
			try (var in = Files.newInputStream(file)) {
				result.load(in);
			}
			Files.delete(file);
			return result;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static LocalSftpServer sftp(Path root) throws IOException {
		return new LocalSftpServer(0, root, SFTP_USER, SFTP_PASSWORD);
	}

	/** Names of the files under the SFTP user's home folder (e.g. "in/<batch>/x") as "folder/x". */
	public static List<String> uploaded(Path sftpRoot, String folder) throws IOException {
		Path dir = sftpRoot.resolve(SFTP_USER).resolve(folder);
		if (!Files.exists(dir)) {
			return List.of();
		}
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(Files::isRegularFile).map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	/** A mail from sender with the named attachments. */
	public static MimeMessage mailWithFiles(String sender, String... names) throws Exception {
		MimeMultipart parts = new MimeMultipart();
		for (String name : names) {
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(name.getBytes(StandardCharsets.UTF_8), "application/octet-stream")));
			part.setFileName(name);
			parts.addBodyPart(part);
		}
		MimeMessage m = new MimeMessage(Session.getInstance(new java.util.Properties()));
		m.setFrom(new InternetAddress(sender));
		m.setSubject("files");
		m.setContent(parts);
		m.saveChanges();
		return m;
	}
}

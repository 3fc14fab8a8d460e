/*
 * Stand-in for the (PEC) mailbox that the mail jobs read by IMAP: a local GreenMail server on
 * 127.0.0.1 with one user, holding messages with the received dates given to it. Used by the tests
 * (plain IMAP, free port) and, from main, for manual runs:
 *   main(port, user, password, [messages dir])
 * main serves IMAP on port and IMAPS on port + 1 (GreenMail's test certificate, for the program's
 * default protocol imaps). Without a messages dir it holds three mails in INBOX and two mails with
 * invoice receipts (attached directly) from the exchange system's domain in the folder "Fatture",
 * all received yesterday; with one, each *.eml file of the dir goes into INBOX, received at the file's time.
 * GreenMail 1.6 reads the SEARCH key FROM as one whole address, while IMAP's FROM matches a part of
 * the From header (the program searches FROM "@<domain>"), so this server reads FROM as HEADER From.
 * Not worked around: GreenMail 1.6 (the last javax.mail line) cannot serve the parts inside a
 * message/rfc822 part (FETCH BODY[3.2] answers NO, ClassCastException), and JavaMail then saves those
 * attachments as empty files. So receipts forwarded as PEC does (receiptMail(..., true)) are not
 * delivered here; the tests parse such mails from their bytes instead.
 */
package stubs.mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.imap.ImapHandler;
import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.server.ProtocolHandler;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class LocalMailServer implements AutoCloseable {

	/** Sender domain of the receipts (the value of pec_receipts_sender_domains). */
	public static final String RECEIPTS_DOMAIN = "pec.fatturapa.it";

	private static final Session SESSION = Session.getInstance(new Properties());

	private final GreenMail greenMail;
	private final GreenMailUser user;
	private AbstractServer imap;

	/** Plain IMAP; port 0 picks a free port, see {@link #getPort()}. */
	public LocalMailServer(int port, String user, String password) {
		this(user, password, new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
	}

	private LocalMailServer(String user, String password, ServerSetup... setups) {
		greenMail = new GreenMail(setups) {
			@Override
			protected Map<String, AbstractServer> createServices(ServerSetup[] config, Managers managers) {
				Map<String, AbstractServer> servers = new HashMap<>();
				for (ServerSetup setup : config) {
					servers.put(setup.getProtocol(), new ImapServer(setup, managers));
				}
				imap = servers.get(ServerSetup.PROTOCOL_IMAP);
				return servers;
			}
		};
		greenMail.start();
		this.user = greenMail.setUser(user, user, password);
	}

	public int getPort() {
		return imap.getPort();
	}

	/** Puts the message into folder ("INBOX" or a top-level folder, made if missing). */
	public void deliver(String folder, MimeMessage message, Date receivedDate) throws Exception {
		MailFolder target = "INBOX".equals(folder) ? greenMail.getManagers().getImapHostManager().getInbox(user)
				: greenMail.getManagers().getImapHostManager().getFolder(user, folder);
		if (target == null) {
			target = greenMail.getManagers().getImapHostManager().createMailbox(user, folder);
		}
		target.appendMessage(message, new Flags(), receivedDate);
	}

	/** A plain text mail. */
	public static MimeMessage mail(String from, String subject) throws Exception {
		MimeMessage m = new MimeMessage(SESSION);
		m.setFrom(new InternetAddress(from));
		m.setSubject(subject);
		m.setText("Messaggio: " + subject);
		m.saveChanges();
		return m;
	}

	/**
	 * A PEC mail with an invoice receipt: "<invoice>.xml.p7m" and "<invoice>_MT_001.xml", attached
	 * directly or, as PEC delivers them, inside the forwarded original (a message/rfc822 part).
	 */
	public static MimeMessage receiptMail(String from, String invoice, boolean forwarded) throws Exception {
		MimeMultipart attachments = new MimeMultipart();
		attachments.addBodyPart(text("Ricevuta per " + invoice));
		attachments.addBodyPart(file(invoice + ".xml.p7m", "application/pkcs7-mime", "p7m " + invoice));
		attachments.addBodyPart(file(invoice + "_MT_001.xml", "text/xml", "<MetadatiInvioFile>" + invoice + "</MetadatiInvioFile>"));
		MimeMessage m = new MimeMessage(SESSION);
		m.setFrom(new InternetAddress(from));
		m.setSubject("Invio File " + invoice);
		if (forwarded) {
			MimeMessage original = new MimeMessage(SESSION);
			original.setFrom(new InternetAddress(from));
			original.setSubject("Invio File " + invoice);
			original.setContent(attachments);
			original.saveChanges();
			MimeBodyPart rfc822 = new MimeBodyPart();
			rfc822.setContent(original, "message/rfc822");
			rfc822.setFileName("postacert.eml");
			MimeMultipart envelope = new MimeMultipart();
			envelope.addBodyPart(text("Messaggio di posta certificata"));
			envelope.addBodyPart(file("daticert.xml", "text/xml", "<postacert/>"));
			envelope.addBodyPart(rfc822);
			m.setContent(envelope);
		} else {
			m.setContent(attachments);
		}
		m.saveChanges();
		return m;
	}

	private static MimeBodyPart text(String text) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setText(text);
		return part;
	}

	private static MimeBodyPart file(String name, String type, String content) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(content.getBytes(StandardCharsets.UTF_8), type)));
		part.setFileName(name);
		part.setDisposition(MimeBodyPart.ATTACHMENT);
		return part;
	}

	@Override
	public void close() {
		greenMail.stop();
	}

	/** GreenMail's IMAP(S) server, fed the client's SEARCH lines with FROM read as HEADER From. */
	private static final class ImapServer extends AbstractServer {
		ImapServer(ServerSetup setup, Managers managers) {
			super(setup, managers);
		}

		@Override
		protected ProtocolHandler createProtocolHandler(Socket socket) {
			return new ImapHandler(managers.getUserManager(), managers.getImapHostManager(), new SearchFromAsHeaderSocket(socket));
		}
	}

	/** The client socket, with each input line " SEARCH ... FROM x" turned into "... HEADER From x". */
	private static final class SearchFromAsHeaderSocket extends Socket {
		private final Socket socket;
		private InputStream in;

		SearchFromAsHeaderSocket(Socket socket) {
			this.socket = socket;
		}

		@Override
		public synchronized InputStream getInputStream() throws IOException {
			if (in == null) {
				InputStream raw = socket.getInputStream();
				in = new InputStream() {
					private byte[] line = new byte[0];
					private int pos;

					@Override
					public int read() throws IOException {
						return fill() ? line[pos++] & 0xff : -1;
					}

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						if (len == 0) {
							return 0;
						}
						if (!fill()) {
							return -1;
						}
						int n = Math.min(len, line.length - pos);
						System.arraycopy(line, pos, b, off, n);
						pos += n;
						return n;
					}

					private boolean fill() throws IOException {
						if (pos < line.length) {
							return true;
						}
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						int c;
						while ((c = raw.read()) != -1) {
							bytes.write(c);
							if (c == '\n') {
								break;
							}
						}
						String text = bytes.toString(StandardCharsets.ISO_8859_1.name());
						if (text.contains(" SEARCH ")) {
							text = text.replace(" FROM ", " HEADER From ");
						}
						line = text.getBytes(StandardCharsets.ISO_8859_1);
						pos = 0;
						return line.length > 0;
					}
				};
			}
			return in;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		@Override
		public InetAddress getInetAddress() {
			return socket.getInetAddress();
		}

		@Override
		public int getPort() {
			return socket.getPort();
		}

		@Override
		public int getSoTimeout() throws SocketException {
			return socket.getSoTimeout();
		}

		@Override
		public void setSoTimeout(int timeout) throws SocketException {
			socket.setSoTimeout(timeout);
		}

		@Override
		public boolean isClosed() {
			return socket.isClosed();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3 || args.length > 4) {
			System.err.println("usage: LocalMailServer <port> <user> <password> [messages dir]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		LocalMailServer server = new LocalMailServer(args[1], args[2],
				new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
				new ServerSetup(port + 1, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
		Date yesterday = Date.from(LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
		if (args.length == 4) {
			try (DirectoryStream<Path> emls = Files.newDirectoryStream(Paths.get(args[3]), "*.eml")) {
				for (Path eml : emls) {
					try (InputStream in = Files.newInputStream(eml)) {
						server.deliver("INBOX", new MimeMessage(SESSION, in), new Date(Files.getLastModifiedTime(eml).toMillis()));
					}
				}
			}
		} else {
			for (int i = 1; i <= 3; i++) {
				server.deliver("INBOX", mail("mittente@pec.example.test", "Messaggio PEC " + i), yesterday);
			}
			server.deliver("Fatture", receiptMail("sdi01@" + RECEIPTS_DOMAIN, "IT01234567890_00001", false), yesterday);
			server.deliver("Fatture", receiptMail("sdi01@" + RECEIPTS_DOMAIN, "IT01234567890_00002", false), yesterday);
		}
		// The program trusts the IMAPS test certificate through the JVM trust store options below.
		Path trustStore = Paths.get(System.getProperty("java.io.tmpdir"), "greenmail.p12");
		try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
			Files.copy(in, trustStore, StandardCopyOption.REPLACE_EXISTING);
		}
		System.out.println("IMAP stand-in on 127.0.0.1:" + port + " (imap) and 127.0.0.1:" + (port + 1) + " (imaps), user " + args[1]);
		System.out.println("IMAPS trust: -Djavax.net.ssl.trustStore=" + trustStore + " -Djavax.net.ssl.trustStorePassword=changeit");
		Thread.currentThread().join();
	}
}

/*
 * Runs the mail jobs end to end against a LocalMailServer created and closed around each test,
 * plus a local SFTP server for the archive retry. Each test delivers messages into folders at
 * times built with MailTestSupport.day. It then drives MailReaderClient,
 * DownloadReceiptsFromMailTask, the report handlers or the archive tasks, and checks the resulting
 * files, counts and reports. The shared notifier collects every ReportEvent into reports, which
 * the failed-send test reads. The static block runs MailTestSupport's setup before any report
 * class is used.
 */
package it.renvalor.mail;

import static it.renvalor.mail.MailTestSupport.ACCOUNT;
import static it.renvalor.mail.MailTestSupport.PASSWORD;
import static it.renvalor.mail.MailTestSupport.SENDER;
import static it.renvalor.mail.MailTestSupport.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.renvalor.receipt.DownloadReceiptsFromMailTask;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.ReportEvent;
import it.renvalor.transferclient.event.TransferEventObserver;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.report.CodiMailReportHandler;
import it.renvalor.transferclient.report.DhMailReportHandler;
import it.renvalor.transferclient.report.Report;
import it.renvalor.transferclient.transfer.config.EmailSftpTransferStrategyConfig;
import it.renvalor.transferclient.transfer.tasks.ArchiveMailFromReportTask;
import it.renvalor.transferclient.transfer.tasks.ArchiveMailTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mail.LocalMailServer;

/** The 002 mail jobs against the local IMAP (GreenMail) and SFTP servers. */
class MailJobsTest {

	static {
		// This call only forces MailTestSupport's class initialization, which sets the data folder
		// property if no earlier test did. It must run before ProfileType or any report class
		// loads.
		MailTestSupport.init();
	}

	@TempDir
	Path tmp;
	LocalMailServer mail;
	/**
	 * Filled by the notifier below. JUnit makes a new test instance for each method, so every test
	 * starts with an empty list.
	 */
	List<ReportEvent> reports = new ArrayList<>();
	EventNotifier notifier = EventNotifier.from((TransferEventObserver) ev -> {
		if (ev instanceof ReportEvent) reports.add((ReportEvent) ev);
	});

	@BeforeEach
	void startMail() {
		// Port 0 is passed here, and the real port is read back with getPort wherever a client or
		// task connects.
		mail = new LocalMailServer(0, ACCOUNT, PASSWORD);
	}

	@AfterEach
	void stopMail() {
		mail.close();
	}

	/**
	 * Connects over plain IMAP on loopback as ACCOUNT. The password is a parameter so the
	 * wrong-password case can reuse this method.
	 */
	private MailReaderClient login(String password) throws Exception {
		MailReaderClient client = new MailReaderClient("imap", notifier);
		client.connect("127.0.0.1", mail.getPort(), ACCOUNT, password);
		return client;
	}

	@Test
	void folderTreeListsTheMailboxAndAWrongPasswordFails() throws Exception {
		mail.deliver("Fatture", LocalMailServer.mail("a@local.test", "x"), day(-1, 9));
		try (MailReaderClient client = login(PASSWORD)) {
			TreeNode<Folder> root = client.getFolderTree();
			// The root of the tree is the unnamed default folder, and its children are the
			// top-level folders: INBOX and the delivered Fatture.
			assertEquals("", root.getValue().getName());
			assertEquals(Set.of("INBOX", "Fatture"), root.getChildren().stream().map(n -> n.getValue().getName()).collect(Collectors.toSet()));
		}
		// login throws before it returns, so no client is left open to close.
		assertThrows(AuthenticationFailedException.class, () -> login("wrong"));
	}

	@Test
	void theDateWindowTakesWholeDaysBeforeTheEndDayOnce() throws Exception {
		mail.deliver("INBOX", LocalMailServer.mail("a@local.test", "two days ago"), day(-2, 10));
		mail.deliver("INBOX", LocalMailServer.mail("a@local.test", "yesterday late"), day(-1, 23));
		mail.deliver("INBOX", LocalMailServer.mail("a@local.test", "today"), day(0, 0)); // belongs to the next window only
		try (MailReaderClient client = login(PASSWORD)) {
			Folder inbox = new MailFolderResolver().getFolder(client, "/INBOX");
			// A run without end date ends at today 00:00, and the next run starts there.
			assertEquals(2, client.getMessages(inbox, day(-2, 0), day(0, 0)).size());
			// Together the two calls show the window includes its start and excludes its end. The
			// first call counts the 10:00 mail from two days ago and the 23:00 mail from
			// yesterday, giving 2. The midnight mail falls only in the second window, giving 1.
			assertEquals(1, client.getMessages(inbox, day(0, 0), day(1, 0)).size());
		}
	}

	@Test
	void receiptsAreTakenFromTheSenderDomainIncludingForwardedMessages() throws Exception {
		mail.deliver("INBOX", LocalMailServer.receiptMail(SENDER, "IT01", false), day(-1, 8));
		// Uses the same receipt form but comes from another domain, so the domain filter drops
		// IT03.
		mail.deliver("INBOX", LocalMailServer.receiptMail("other@pec.example.test", "IT03", false), day(-1, 10));
		// notes.xml does not follow the receipt naming, so it is also absent from the expected
		// output.
		mail.deliver("INBOX", MailTestSupport.mailWithFiles(SENDER, "IT04_MT_001.xml", "IT05.zip", "notes.xml"), day(-1, 11));
		// GreenMail 1.6 cannot serve the parts inside a message/rfc822 part (FETCH BODY[3.2] fails), so the
		// forwarded PEC receipt is added to the search result as a message parsed from its bytes.
		ByteArrayOutputStream forwarded = new ByteArrayOutputStream();
		// Serialised once here, so the overriding client can rebuild the forwarded receipt from
		// these bytes on every search.
		LocalMailServer.receiptMail(SENDER, "IT02", true).writeTo(forwarded);
		MailReaderClient client = new MailReaderClient("imap", notifier) {
			@Override
			public List<Message> getMessages(Folder folder, Date from, Date to, Set<String> domains) throws IOException, MessagingException {
				List<Message> found = new ArrayList<>(super.getMessages(folder, from, to, domains));
				// A new message is parsed on each call with a null session. It belongs to no
				// folder, so its parts are read from the parsed bytes and not fetched over IMAP.
				found.add(new MimeMessage(null, new ByteArrayInputStream(forwarded.toByteArray())));
				return found;
			}
		};
		Path out = Files.createDirectory(tmp.resolve("out"));
		// The window is the whole of yesterday, and only RECEIPTS_DOMAIN senders are accepted.
		new DownloadReceiptsFromMailTask(client, "127.0.0.1", mail.getPort(), ACCOUNT, PASSWORD,
				"/INBOX", day(-1, 0), day(0, 0), Set.of(LocalMailServer.RECEIPTS_DOMAIN)).extractReceipts(out);
		// The _MT_ file without its p7m is no receipt; a zip is kept as it is.
		assertEquals(List.of("IT01.xml.p7m", "IT01_MT_001.xml", "IT02.xml.p7m", "IT02_MT_001.xml", "IT05.zip"), list(out));
		assertEquals("p7m IT01", Files.readString(out.resolve("IT01.xml.p7m")));
		assertEquals("p7m IT02", Files.readString(out.resolve("IT02.xml.p7m")));
		assertEquals("<MetadatiInvioFile>IT02</MetadatiInvioFile>", Files.readString(out.resolve("IT02_MT_001.xml")));
		// mailWithFiles writes each attachment's name as its content, so this check shows the zip
		// bytes were copied unchanged.
		assertEquals("IT05.zip", Files.readString(out.resolve("IT05.zip")));
	}

	@Test
	void dhReportCountsPendingReceiptsAndZips() throws Exception {
		// createDirectories makes report/in_progress, and getParent returns report, which is the
		// folder passed to the handler.
		Path dir = Files.createDirectories(tmp.resolve("report/in_progress")).getParent();
		for (String f : new String[] { "A.xml.p7m", "A_MT_001.xml", "B.zip", "C.xml.p7m", "D.xml.descriptor", "in_progress/E.xml.p7m",
				"in_progress/E_MT_001.xml" }) {
			Files.writeString(dir.resolve(f), f);
		}
		Report<?> report = new DhMailReportHandler().doReport("/INBOX", dir, ACCOUNT);
		// A with its _MT_, B and E are pending; a p7m alone or a descriptor is not a receipt.
		assertEquals(3, report.getFailed().size());
		assertEquals(0, report.getTransferred().size());
	}

	@Test
	void aFailedSendLeavesAReportThatAResendClears(@TempDir Path sftpRoot) throws Exception {
		for (int i = 1; i <= 3; i++) {
			mail.deliver("INBOX", LocalMailServer.mail("a@local.test", "PEC " + i), day(-1, 8 + i));
		}
		int closedPort;
		// Binds a free port and releases it at once, so the SFTP settings point at a port with
		// nothing listening and every upload fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// A folder start date three days back covers the three mails delivered yesterday.
		Properties properties = new Properties(MailTestSupport.mailProfile(mail, "/INBOX", day(-3, 0)));
		properties.putAll(MailTestSupport.sftpServer(closedPort));
		// The failed uploads reach the notifier as a ReportEvent, read here as the first entry of
		// reports.
		new ArchiveMailTask(properties, new MailClientFactory(), new EmailSftpTransferStrategyConfig(notifier), notifier).doJob(PASSWORD);
		assertEquals(3, reports.get(0).getReport().getFailed().size());

		// The failed run leaves one pending report for ACCOUNT, which the retry below consumes.
		Set<? extends Report<?>> pending = new CodiMailReportHandler().getReports(ACCOUNT);
		assertEquals(1, pending.size());
		Report<?> report = pending.iterator().next();
		try (var sftp = MailTestSupport.sftp(sftpRoot)) {
			Properties retry = new Properties(MailTestSupport.mailProfile(mail, "/INBOX", day(-3, 0)));
			retry.putAll(MailTestSupport.sftpServer(sftp.getPort()));
			// The retry uses the same mail profile but the port of the SFTP server now running.
			new ArchiveMailFromReportTask(retry, report, notifier).run();
		}
		assertEquals(3, MailTestSupport.uploaded(sftpRoot, "TO_WORK/INBOX").size());
		assertEquals(Collections.emptySet(), new CodiMailReportHandler().getReports(ACCOUNT));
		// A successful resend removes both the pending report and its directory.
		assertFalse(Files.exists(report.getDirectory()));
	}

	private static List<String> list(Path dir) throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			// Names are sorted so the list comparison does not depend on directory order.
			// try-with-resources closes the directory stream.
			return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}
}

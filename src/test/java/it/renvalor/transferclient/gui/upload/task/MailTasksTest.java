/*
 * Runs the desktop mail jobs as the program wires them together. Each test writes a mail profile
 * for ACCOUNT, then loads it along with the SFTP settings saved as "locale". The task is submitted
 * on the shared job scheduler with a notifier that records every event, writes the task's log and
 * signals the job end. The IMAP and SFTP servers are created fresh before each test and closed
 * after it. The checks cover uploaded files, report events, and the dates saved back into the
 * profile, including runs that fail on the mail password.
 */
package it.renvalor.transferclient.gui.upload.task;

import static it.renvalor.mail.MailTestSupport.ACCOUNT;
import static it.renvalor.mail.MailTestSupport.PASSWORD;
import static it.renvalor.mail.MailTestSupport.SENDER;
import static it.renvalor.mail.MailTestSupport.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.renvalor.mail.MailTestSupport;
import it.renvalor.transferclient.event.DownloadMailMessagesFailed;
import it.renvalor.transferclient.event.Event;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.JobEndEvent;
import it.renvalor.transferclient.event.ReportEvent;
import it.renvalor.transferclient.event.observer.FileLogEventObserver;
import it.renvalor.transferclient.gui.ArchiveServerHelper;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.upload.JobScheduler;
import it.renvalor.transferclient.gui.upload.SignalJobEndToTask;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.report.CodiMailReportHandler;
import it.renvalor.transferclient.report.DhMailReportHandler;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mail.LocalMailServer;
import stubs.sftp.LocalSftpServer;

/**
 * The mail jobs of the desktop program as it joins them (profile and server files, the upload
 * tasks on the job scheduler), against the local IMAP and SFTP servers. Needs a display (xvfb-run).
 */
class MailTasksTest {

	static {
		// Runs once when the class loads, before startServers creates any server.
		MailTestSupport.init();
	}

	@TempDir
	Path sftpRoot;
	LocalMailServer mail;
	LocalSftpServer sftp;
	/**
	 * Events are added from the scheduler thread while the test thread reads them, so a
	 * copy-on-write list is used.
	 */
	final List<Event> events = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startFx() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// started by another test of this JVM
		}
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void startServers() throws Exception {
		mail = new LocalMailServer(0, ACCOUNT, PASSWORD);
		sftp = MailTestSupport.sftp(sftpRoot);
		// Both mail profile types get a server file named "locale" pointing at this test's SFTP
		// port. The port changes with every test, so the files are rewritten each time.
		for (ProfileType type : new ProfileType[] { ProfileType.CODI_EMAIL, ProfileType.DH_EMAIL }) {
			Path server = ArchiveServerHelper.getServerFile(type.getArchiveServerType(), "locale");
			Files.createDirectories(server.getParent());
			try (OutputStream out = Files.newOutputStream(server)) {
				MailTestSupport.sftpServer(sftp.getPort()).store(out, "");
			}
		}
	}

	@AfterEach
	void stopServers() throws Exception {
		mail.close();
		sftp.close();
	}

	/** Writes the profile, then loads it with its server as AccountControlsController.startArchive. */
	private Properties profile(ProfileType type, String folder, boolean storedPassword) throws Exception {
		// The mail folder's start date is three days back. Without a stored password the profile
		// lacks MAIL_PASSWORD, and the run has to ask for it.
		java.util.Properties profile = MailTestSupport.mailProfile(mail, folder, day(-3, 0));
		if (!storedPassword) {
			profile.remove(Property.MAIL_PASSWORD.toString());
		}
		Path file = ProfileHelper.getProfileFile(type, ACCOUNT);
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file)) {
			profile.store(out, "");
		}
		// The server settings are added with putAllVolatile, the call the program makes when it
		// starts an archive run.
		Properties p = new Properties(ProfileHelper.loadProfile(type, ACCOUNT));
		p.putAllVolatile(ArchiveServerHelper.loadServerSettings(type.getArchiveServerType(), "locale"));
		return p;
	}

	/** As UploadController.initialize: on the job scheduler, with the log file and end signal. */
	private Future<?> start(UploadTask task, Properties properties) {
		// The returned Future completes when execute returns; an exception thrown by execute
		// surfaces from get as an ExecutionException.
		return JobScheduler.getScheduler().submit(() -> task.execute(properties, EventNotifier.from(events::add,
				new FileLogEventObserver(task.getOutputLogFile(properties)), new SignalJobEndToTask(task, properties))));
	}

	private <T> List<T> events(Class<T> type) {
		// Events of the given type, in the order they were recorded.
		return events.stream().filter(type::isInstance).map(type::cast).collect(java.util.stream.Collectors.toList());
	}

	@Test
	void codiMailRunArchivesYesterdaysMailsAndMovesTheFromDate() throws Exception {
		// Three mails arrive yesterday at 9, 10 and 11 and one at today's midnight. Only the three
		// are uploaded and reported. The from date then moves to today's midnight, saved as
		// "/INBOX->" followed by its milliseconds, and no to date is kept.
		for (int i = 1; i <= 3; i++) {
			mail.deliver("INBOX", LocalMailServer.mail("mittente@pec.example.test", "PEC " + i), day(-1, 8 + i));
		}
		mail.deliver("INBOX", LocalMailServer.mail("mittente@pec.example.test", "today"), day(0, 0));
		Properties properties = profile(ProfileType.CODI_EMAIL, "/INBOX", true);
		start(new RecoverReportTask(new CodiMailReportHandler(), ACCOUNT, new ArchiveMailTask(ACCOUNT)), properties).get(60, TimeUnit.SECONDS);

		assertEquals(3, MailTestSupport.uploaded(sftpRoot, "TO_WORK/INBOX").size());
		assertEquals(3, events(ReportEvent.class).get(0).getReport().getTransferred().size());
		java.util.Properties saved = ProfileHelper.loadProfile(ProfileType.CODI_EMAIL, ACCOUNT);
		assertEquals("/INBOX->" + day(0, 0).getTime(), saved.getProperty(Property.MAIL_FOLDER_FROM_DATE.toString()));
		assertNull(saved.getProperty(Property.MAIL_FOLDER_TO_DATE.toString()));
	}

	@Test
	void cancellingThePasswordPromptEndsTheRunAndKeepsTheDates() throws Exception {
		// No stored password, so the run opens a prompt. The test waits up to 100 polls at 100 ms
		// for a showing dialog whose header names ACCOUNT, searching on the FX thread. If no
		// prompt appears the test fails at lookupButton.
		Properties properties = profile(ProfileType.CODI_EMAIL, "/INBOX", false);
		String from = properties.getProperty(Property.MAIL_FOLDER_FROM_DATE);
		Future<?> run = start(new ArchiveMailTask(ACCOUNT), properties);
		DialogPane prompt = null;
		for (int i = 0; i < 100 && prompt == null; i++) {
			Thread.sleep(100);
			FutureTask<Optional<DialogPane>> find = new FutureTask<>(() -> Window.getWindows().stream().filter(Window::isShowing)
					.map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
					.filter(d -> d.getHeaderText().contains(ACCOUNT)).findFirst());
			Platform.runLater(find);
			prompt = find.get(5, TimeUnit.SECONDS).orElse(null);
		}
		Button cancel = (Button) prompt.lookupButton(ButtonType.CANCEL);
		Platform.runLater(cancel::fire);

		// After cancel the run ends within 10 seconds with one download failure and no job end,
		// and the saved from date is unchanged.
		run.get(10, TimeUnit.SECONDS);
		assertEquals(1, events(DownloadMailMessagesFailed.class).size());
		assertTrue(events(JobEndEvent.class).isEmpty());
		assertEquals(from, new Properties(ProfileHelper.loadProfile(ProfileType.CODI_EMAIL, ACCOUNT)).getProperty(Property.MAIL_FOLDER_FROM_DATE));
	}

	@Test
	void dhMailRunResendsPendingReceiptsThenSendsTheNewOnesToIn() throws Exception {
		mail.deliver("Fatture", LocalMailServer.receiptMail(SENDER, "IT01", false), day(-1, 9));
		mail.deliver("Fatture", LocalMailServer.receiptMail(SENDER, "IT02", false), day(-1, 10)); // not forwarded: see MailJobsTest
		mail.deliver("Fatture", LocalMailServer.mail("mittente@pec.example.test", "no receipt"), day(-1, 11));
		// Receipts that an earlier run could not send.
		Path pending = Files.createTempDirectory("codi_receipt_download");
		Files.writeString(pending.resolve("IT00.xml.p7m"), "p7m IT00");
		Files.writeString(pending.resolve("IT00_MT_001.xml"), "<MetadatiInvioFile>IT00</MetadatiInvioFile>");
		new DhMailReportHandler().doReport("/Fatture", pending, ACCOUNT).save();

		Properties properties = profile(ProfileType.DH_EMAIL, "/Fatture", true);
		start(new RecoverReportTask(new DhMailReportHandler(), ACCOUNT, new ArchiveDhMailTask(ACCOUNT)), properties).get(60, TimeUnit.SECONDS);

		// The pending IT00 pair is uploaded along with the pairs of the two receipts, while the
		// mail without a receipt adds nothing. The content check keys on the name's first four
		// characters: "IT01.xml.p7m" must hold "p7m IT01".
		assertEquals(List.of("IT00.xml.p7m", "IT00_MT_001.xml", "IT01.xml.p7m", "IT01_MT_001.xml", "IT02.xml.p7m", "IT02_MT_001.xml"),
				MailTestSupport.uploaded(sftpRoot, "in"));
		try (Stream<Path> files = Files.walk(sftpRoot.resolve(MailTestSupport.SFTP_USER).resolve("in"))) {
			for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				String name = f.getFileName().toString(), invoice = name.substring(0, 4);
				assertEquals(name.endsWith(".p7m") ? "p7m " + invoice : "<MetadatiInvioFile>" + invoice + "</MetadatiInvioFile>", Files.readString(f), name);
			}
		}
		// The run leaves no pending report for ACCOUNT, and the second report event lists the two
		// new receipts.
		assertEquals(Collections.emptySet(), new DhMailReportHandler().getReports(ACCOUNT));
		assertEquals(2, events(ReportEvent.class).get(1).getReport().getTransferred().size());
	}

	@Test
	void dhMailRunWithAWrongMailPasswordKeepsTheDates() throws Exception {
		// A wrong mail password set on the loaded properties; the run still returns within 60
		// seconds, reports one download failure, and leaves the saved from date as it was.
		Properties properties = profile(ProfileType.DH_EMAIL, "/Fatture", true);
		properties.putUserProperty(Property.MAIL_PASSWORD, "sbagliata");
		String from = properties.getProperty(Property.MAIL_FOLDER_FROM_DATE);
		start(new ArchiveDhMailTask(ACCOUNT), properties).get(60, TimeUnit.SECONDS);

		assertEquals(1, events(DownloadMailMessagesFailed.class).size());
		assertEquals(from, new Properties(ProfileHelper.loadProfile(ProfileType.DH_EMAIL, ACCOUNT)).getProperty(Property.MAIL_FOLDER_FROM_DATE));
	}
}

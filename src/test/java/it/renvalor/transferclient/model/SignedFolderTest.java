/*
 * Checks signing of PDFs in a folder listed in SIGNED_DIRS. One test drives TransferController
 * with the CODI SFTP strategy directly, without profile files or the scheduler. It verifies the
 * signatures on what reaches the SFTP home, for a loose PDF and for one inside a zip. The other
 * test calls SignatureWrapper on its own. The signing service and the SFTP server start once for
 * the class and are shared by both tests.
 */
package it.renvalor.transferclient.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.renvalor.sign.RemoteSignTest;
import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.TransferFailedEvent;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.signature.SignatureWrapper;
import it.renvalor.transferclient.transfer.TransferController;
import it.renvalor.transferclient.transfer.config.CodiSftpTransferStrategyConfig;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.lbhub.LbHubStandIn;
import stubs.sftp.LocalSftpServer;

/**
 * A CODI folder marked "sign": its PDFs (alone, and inside zips) are signed by the local stand-in
 * of the signing service before the SFTP send to the local SFTP stand-in.
 */
class SignedFolderTest {

	@TempDir
	static Path tmp;
	private static LbHubStandIn hub;
	private static LocalSftpServer sftp;

	@BeforeAll
	static void start() throws Exception {
		// The service account matches the SIGN_USERNAME and SIGN_PASSWORD the profile sends.
		hub = new LbHubStandIn("firma", "1234");
		// Port 0 lets the service take a free port; getAddress gives the real one.
		hub.start(0);
		sftp = new LocalSftpServer(0, tmp.resolve("sftp"), "arch", "pw");
	}

	@AfterAll
	static void stop() throws Exception {
		sftp.close();
		hub.close();
	}

	@Test
	void markedFolderSendsSignedPdfs() throws Exception {
		Path dir = tmp.resolve("codi");
		RemoteSignTest.pdf(dir.resolve("s.pdf"));
		Files.writeString(dir.resolve("s.pdf.xml"), "<doc/>");
		// Written outside dir, so this PDF reaches the server only inside z.zip.
		Path inner = RemoteSignTest.pdf(tmp.resolve("p.pdf"));
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dir.resolve("z.zip")))) {
			out.putNextEntry(new ZipEntry("p.pdf"));
			out.write(Files.readAllBytes(inner));
		}
		// the profile as the GUI saves it, the server settings and the service address as volatile values
		Properties properties = new Properties();
		properties.putUserProperty(Property.DIRECTORY_LIST, dir.toString());
		properties.putUserProperty(Property.SIGNED_DIRS, dir.toString());
		properties.putUserProperty(Property.SIGN_USERNAME, "firma");
		properties.putUserProperty(Property.SIGN_PASSWORD, "1234");
		properties.putUserProperty(Property.SIGN_DOMAIN, "ACME");
		// Settings as a server file would hold them, with host key checking off for the local
		// server.
		java.util.Properties server = new java.util.Properties();
		server.put(Property.SSH_HOST.toString(), "127.0.0.1");
		server.put(Property.SSH_PORT.toString(), String.valueOf(sftp.getPort()));
		server.put(Property.SSH_USER.toString(), "arch");
		server.put(Property.SSH_CLIENT_CONFIG.toString(), "StrictHostKeyChecking->no");
		server.put(Property.SIGNATURE_WS.toString(), hub.getAddress());
		properties.putAllVolatile(server);
		// The SSH password is set as a user property, apart from the volatile server values.
		properties.putUserProperty(Property.SSH_PASSWORD, "pw");
		List<String> errors = new ArrayList<>();
		EventNotifier notifier = EventNotifier.from(e -> {
			if (e instanceof ErrorEvent) errors.add(((ErrorEvent) e).getError());
			if (e instanceof TransferFailedEvent) errors.add(((TransferFailedEvent) e).getError());
		});

		// doJob runs on the test thread, so the checks below see the finished transfer.
		new TransferController(properties, new CodiSftpTransferStrategyConfig(notifier), notifier).doJob();

		assertEquals(List.of(), errors);
		Map<String, Path> sent;
		try (Stream<Path> s = Files.walk(tmp.resolve("sftp/arch/TO_WORK"))) {
			sent = s.filter(Files::isRegularFile).collect(Collectors.toMap(p -> p.getFileName().toString(), p -> p));
		}
		// The loose PDF arrives renamed with ".sign.pdf".
		RemoteSignTest.assertVerifies(sent.get("s.sign.pdf"), hub.getCertificate());
		// The zip is opened as a zip file system; the signed entry keeps its name "p.pdf" and is
		// copied out to verify it.
		try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + sent.get("z.zip").toUri()), Map.of())) {
			Path signed = Files.copy(zip.getPath("p.pdf"), tmp.resolve("p.sign.pdf"));
			RemoteSignTest.assertVerifies(signed, hub.getCertificate());
		}
	}

	@Test
	void signatureWrapperReturnsTheSignedPdfWithoutBasicAuthPassword() throws Exception {
		Path pdf = RemoteSignTest.pdf(tmp.resolve("in/a.pdf"));

		// Signs into the "out" folder and returns the path of the signed file, named after the
		// input with ".sign.pdf".
		Path signed = new SignatureWrapper(hub.getAddress(), null, null).sign("firma", "1234", "ACME", pdf, tmp.resolve("out"));

		assertEquals(tmp.resolve("out/a.sign.pdf"), signed);
		RemoteSignTest.assertVerifies(signed, hub.getCertificate());
	}
}

/*
 * Runs TransferController over real temporary folders with a FilePickProviderStrategyConfig whose
 * transfer strategy only records what it receives. The tests can then check which files each set
 * of pick strategies groups into elements, what ends up in sent/ and logs/, and what is left in
 * place. The helper run builds the properties, collects ErrorEvent texts and counts commit calls;
 * sent, errors and commits fill up during doJob and are read by the assertions afterwards. JUnit
 * makes a new instance for each test, so these start empty every time. The last test checks that
 * an SFTP client set up with a SOCKS5 proxy connects through that proxy.
 */
package it.renvalor.transferclient.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.config.FilePickProviderStrategyConfig;
import it.renvalor.transferclient.transfer.upload.sftp.SftpClient;
import it.renvalor.transferclient.transfer.upload.sftp.SftpTestSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSchException;

import stubs.sftp.LocalSftpServer;

/**
 * The pick strategies of /resources/properties and the commit strategies, with the transfer itself
 * recorded in memory.
 */
class TransferRulesTest {

	@TempDir
	Path tmp;

	/** Elements "sent", as the names of their files joined with "+". */
	private final List<String> sent = new ArrayList<>();
	/**
	 * Text of each ErrorEvent raised during the job, in order; the CODI test reads the last one.
	 */
	private final List<String> errors = new ArrayList<>();
	/**
	 * Number of commit calls on the recording strategy across the whole job.
	 */
	private int commits;

	/**
	 * Runs doJob once with the given pick-strategy property and block count; the assertions read
	 * the fields and folders as soon as it returns.
	 */
	private void run(Property pickStrategies, int blockCount, Path... dirs) throws Exception {
		Properties properties = new Properties();
		// The folders go in as one string joined with ";", e.g. /t/in and /t/in2 become
		// "/t/in;/t/in2".
		properties.putUserProperty(Property.DIRECTORY_LIST, Stream.of(dirs).map(Path::toString).collect(Collectors.joining(";")));
		properties.putUserProperty(Property.BLOCK_COUNT, blockCount);
		// Only ErrorEvent is recorded; other events are dropped.
		EventNotifier notifier = EventNotifier.from(ev -> {
			if (ev instanceof ErrorEvent) errors.add(((ErrorEvent) ev).getError());
		});
		// Only the transfer strategy is overridden, so file picking still comes from the
		// strategies named by pickStrategies.
		new TransferController(properties, new FilePickProviderStrategyConfig(notifier, pickStrategies) {
			@Override
			public TransferStrategy getTransferStrategy(Properties p) {
				return new TransferStrategy() {
					public boolean transfer(TransferElement el) {
						// Records the element as its file names joined with "+", e.g. a PDF with
						// its descriptor becomes "s.pdf+s.pdf.xml".
						sent.add(Stream.of(el.getFiles()).map(f -> f.getFileName().toString()).collect(Collectors.joining("+")));
						// Reporting success lets the controller treat the element as sent.
						return true;
					}
					public void commit() { commits++; }
					public void disconnect() {}
				};
			}
		}, notifier).doJob();
	}

	/**
	 * Creates missing parent folders, so nested paths such as block1/p1.pdf can be written in one
	 * call.
	 */
	private static Path write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	/**
	 * Returns a sorted set, so comparisons and failure messages do not depend on listing order;
	 * try-with-resources closes the directory stream.
	 */
	private static Set<String> names(Path dir) throws IOException {
		try (Stream<Path> s = Files.list(dir)) {
			return s.map(p -> p.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
		}
	}

	@Test
	void codiStrategiesPickTheirFilesAndCommitMovesThemToSent() throws Exception {
		// On another file store than the system temp folder (tmpfs) when there is one: the PDF
		// block zip is built in the system temp folder and must still reach sent/.
		Path shm = Paths.get("/dev/shm");
		// Uses a folder under /dev/shm only when it exists and lies on a different file store from
		// tmp, so the move to sent/ crosses file stores; otherwise the test stays in tmp.
		Path base = Files.isDirectory(shm) && !Files.getFileStore(shm).equals(Files.getFileStore(tmp))
				? Files.createTempDirectory(shm, "codi") : tmp;
		try {
			Path dir = base.resolve("in");
			// block1 holds an evidenze.seq and a PDF, while block2 holds only a PDF; the
			// assertions expect block1 to go out as one zip and block2 to stay.
			write(dir.resolve("block1/evidenze.seq"), "seq");
			write(dir.resolve("block1/p1.pdf"), "%PDF-1 p1");
			write(dir.resolve("block2/p2.pdf"), "%PDF-1 incomplete block");
			// m.pdf's descriptor has a MACROCLASSE field and s.pdf's has a CLASSE field: s is sent
			// as a pair, and m goes as an element whose name starts with MC_.
			write(dir.resolve("m.pdf"), "%PDF-1 m");
			write(dir.resolve("m.pdf.xml"), "<doc><field name=\"MACROCLASSE\">x</field></doc>");
			write(dir.resolve("s.pdf"), "%PDF-1 s");
			write(dir.resolve("s.pdf.xml"), "<doc><field name=\"CLASSE\">x</field></doc>");
			write(dir.resolve("a.zip"), "zip");
			// A PDF without a descriptor must raise an error event carrying its name.
			write(dir.resolve("stray.pdf"), "%PDF-1 no descriptor");

			run(Property.CODI_PICK_STRATEGIES, 30, dir);

			// Four elements: the block1 zip, the MC_ element, the s pair and a.zip; block2 and
			// stray.pdf are not sent.
			assertEquals(4, sent.size(), sent.toString());
			assertTrue(sent.contains("s.pdf+s.pdf.xml") && sent.contains("a.zip"), sent.toString());
			assertTrue(sent.stream().anyMatch(s -> s.startsWith("block1@") && s.endsWith("@zucc@1.zip")), sent.toString());
			assertTrue(sent.stream().anyMatch(s -> s.startsWith("MC_")), sent.toString());

			Set<String> inSent = names(dir.resolve("sent"));
			assertTrue(inSent.containsAll(Set.of("a.zip", "m.pdf", "m.pdf.xml", "s.pdf", "s.pdf.xml")), inSent.toString());
			assertTrue(inSent.stream().anyMatch(n -> n.startsWith("block1@")), inSent.toString());
			// After commit, block1 is gone from the input folder, while the incomplete block2
			// keeps its file.
			assertFalse(Files.exists(dir.resolve("block1")));
			assertTrue(Files.exists(dir.resolve("block2/p2.pdf")));
			assertEquals("stray.pdf", errors.get(errors.size() - 1));
			// Reads the first file found in logs/; it has to name files of both the block and the
			// single PDF.
			String sentLog = Files.readString(Files.list(dir.resolve("logs")).findFirst().get());
			assertTrue(sentLog.contains("p1.pdf") && sentLog.contains("s.pdf"), sentLog);
		} finally {
			// Deletes only the /dev/shm folder; JUnit removes tmp itself.
			if (base != tmp) FileUtils.deleteDirectory(base.toFile());
		}
	}

	@Test
	void eachStrategyStartsAFreshBlockAndLogsOnlyInTheFolderOfTheFile() throws Exception {
		Path in = tmp.resolve("in"), in2 = tmp.resolve("in2");
		write(in.resolve("a.zip"), "zip");
		write(in2.resolve("s.pdf"), "%PDF-1 s");
		write(in2.resolve("s.pdf.xml"), "<doc><field name=\"CLASSE\">x</field></doc>");

		// Block count 2 with one element in each folder.
		run(Property.CODI_PICK_STRATEGIES, 2, in, in2);

		assertEquals(Set.of("a.zip", "s.pdf+s.pdf.xml"), Set.copyOf(sent));
		// One commit at the end of each of the four strategies, none in between.
		assertEquals(4, commits);
		// The logs folder of in exists but stays empty, even though a.zip was sent from there,
		// while in2 gets exactly one log file.
		assertEquals(Set.of(), names(in.resolve("logs")));
		assertEquals(1, names(in2.resolve("logs")).size());
	}

	@Test
	void issuedReceiptStrategiesNeedADescriptor() throws Exception {
		Path dir = tmp.resolve("dh");
		write(dir.resolve("IT01_1.xml"), "<f/>");
		write(dir.resolve("IT01_1.xml.descriptor"), "d");
		write(dir.resolve("IT01_2.xml.p7m"), "p7m");
		write(dir.resolve("IT01_2.xml.p7m.descriptor"), "d");
		write(dir.resolve("lone.xml"), "<f/>");

		run(Property.ISSUED_RECEIPT_PICK_STRATEGIES, 30, dir);

		// Each invoice is paired with its .descriptor file, for both the .xml and the .xml.p7m
		// form.
		assertEquals(Set.of("IT01_1.xml+IT01_1.xml.descriptor", "IT01_2.xml.p7m+IT01_2.xml.p7m.descriptor"), Set.copyOf(sent));
		// lone.xml has no descriptor and stays where it is; the job has also created in_progress
		// and sent.
		assertEquals(Set.of("lone.xml", "in_progress", "sent"), names(dir));
		// All four files of the two pairs end up in sent/.
		assertEquals(4, names(dir.resolve("sent")).size());
	}

	@Test
	void proxyPortIsUsed() throws Exception {
		try (LocalSftpServer server = new LocalSftpServer(0, tmp.resolve("sftp"), "u", "pw")) {
			Properties properties = SftpTestSupport.localServerSettings(server.getPort(), "u", "pw");
			properties.putUserProperty(Property.SSH_PROXY_TYPE, "com.jcraft.jsch.ProxySOCKS5");
			properties.putUserProperty(Property.PROXY_HOST, "127.0.0.1");
			int closedPort;
			// Opens and at once closes a socket on a free port, so PROXY_PORT points at a local
			// port that is most likely closed.
			try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
				closedPort = s.getLocalPort();
			}
			properties.putUserProperty(Property.PROXY_PORT, closedPort);

			SftpClient client = new SftpClient(properties, EventNotifier.from());
			// The connection must fail, and the message has to name ProxySOCKS5, so a failure from
			// a direct connection to the server would not pass.
			JSchException e = assertThrows(JSchException.class, client::connect);
			assertTrue(e.getMessage().contains("ProxySOCKS5"), e.getMessage());
		}
	}
}

/*
 * Same lookup and loading scheme as the codi handler, but for MailDhReport files under
 * MailDhReport.REPORT_IMPL_PATH. Saved files are named owner_millis; getReports matches the part
 * before the last '_' to the account and loads each through loadReport, dropping those that fail.
 */
package it.renvalor.transferclient.report;

import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.utils.Predicates;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

public class DhMailReportHandler implements ReportHandler<TransferElement> {

	private Logger log = Logger.getLogger(getClass().getName());

	public Report<TransferElement> doReport(String folderName, Path dirToHandle, String reportOwner)
			throws IOException {
		// Creates the report from the live directory; it is not written to disk until save() is
		// called.
		return new MailDhReport.Builder().mailFolder(folderName).directory(dirToHandle).owner(reportOwner).build();
	}

	@Override
	public @NonNull Set<Report<TransferElement>> getReports(@NonNull String account)
			throws IOException {
		Path reportsPath = MailDhReport.REPORT_IMPL_PATH;
		// No reports directory means no reports, returned as an empty set.
		if (Files.exists(reportsPath)) {
			try (Stream<Path> list = Files.list(reportsPath);) {
				return list.filter(p->{
					String fileName = p.getFileName().toString();
					int endAccountPosition = fileName.lastIndexOf("_");
					// Positions 0 and -1 mean an empty owner or no '_' at all, so such files are
					// skipped.
					if (endAccountPosition > 0) {
						return account.equals(fileName.substring(0, endAccountPosition));
					} 
					return false;
				}).map(path -> {
					try {
						// IOException is logged and becomes null, removed by the following filter.
						return loadReport(path);
					} catch (IOException e) {
						log.log(Level.SEVERE, "Unable to load report", e);
					}
					return null;
				}).filter(Predicates.nonNull()).collect(Collectors.toSet());
			}
		}
		return Collections.emptySet();
	}

	@Override
	public Report<TransferElement> loadReport(@NonNull Path path) throws IOException {
		String fileName = path.getFileName().toString();
		int endAccountPosition = fileName.lastIndexOf("_");
		if (endAccountPosition > 0) {
			Properties p = new Properties();
			try (InputStream in = Files.newInputStream(path);) {
				p.load(in);
			}
			String owner = fileName.substring(0, endAccountPosition);
			// owner and reportPath come from the file itself, not from its contents; build() then
			// reloads the message sets from the saved download folder.
			return new MailDhReport.Builder().load(p).owner(owner).reportPath(path).build();

		} else {
			throw new IllegalArgumentException("Path is not owned by any mail account");
		}
	}
}

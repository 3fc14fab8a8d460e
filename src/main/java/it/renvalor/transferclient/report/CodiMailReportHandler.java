/*
 * Finds, loads and creates codi mail reports stored as properties files under
 * MailArchiveReport.REPORT_IMPL_PATH. getReports lists that directory and keeps files whose name
 * before the last '_' equals the account. Each match goes through loadReport, which rebuilds the
 * report from the saved folder values; its build() re-reads failed and transferred messages from
 * disk. ifHasReports uses getReports to decide whether to fire a callback.
 */
package it.renvalor.transferclient.report;

import it.renvalor.transferclient.model.EmailTransferElement;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.utils.Predicates;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

public class CodiMailReportHandler implements ReportHandler<EmailTransferElement> {

	private final Logger log = Logger.getLogger(getClass().getName());
	
	public Report<? extends TransferElement> doReport(String folderName, Path dirToHandle, String reportOwner)
			throws IOException {
		// Builds a new report from the live directory without saving it; reportPath stays unset
		// until save() is called.
		return new MailArchiveReport.Builder().mailFolder(folderName).directory(dirToHandle).owner(reportOwner).build();
	}

	@Override
	public @NonNull Set<Report<EmailTransferElement>> getReports(@NonNull String account) throws IOException {
		// A missing reports directory yields an empty set rather than an error.
		Path reportsPath = MailArchiveReport.REPORT_IMPL_PATH;
		if (Files.exists(reportsPath)) {
			try (Stream<Path> list = Files.list(reportsPath);) {
				return list.filter(p->{
					String fileName = p.getFileName().toString();
					int endAccountPosition = fileName.lastIndexOf("_");
					// Requires a '_' past position 0: names without one (-1) or starting with one
					// (empty owner) are skipped.
					if (endAccountPosition > 0) {
						return account.equals(fileName.substring(0, endAccountPosition));
					} 
					return false;
				}).map(path -> {
					try {
						// A report that fails to load is logged and mapped to null, then dropped
						// by the nonNull filter, so one bad file does not hide the others.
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
	public Report<EmailTransferElement> loadReport(@NonNull Path path) throws IOException {
		String fileName = path.getFileName().toString();
		int endAccountPosition = fileName.lastIndexOf("_");
		// getReports already filters on this condition, so the exception only arises from direct
		// calls.
		if (endAccountPosition > 0) {
			Properties p = new Properties();
			try (InputStream in = Files.newInputStream(path);) {
				p.load(in);
			}
			String owner = fileName.substring(0, endAccountPosition);
			return new MailArchiveReport.Builder().load(p).owner(owner).reportPath(path).build();

		} else {
			throw new IllegalArgumentException("Path is not owned by any mail account");
		}
	}

	/**
	 * The callback receives null and fires at most once, on the first account with any report; an
	 * IOException for one account is logged and the loop moves on.
	 */
	public void ifHasReports(Set<String> accountList, Consumer<Void> callback){
		  for(String account:accountList){
			  try{
				  Set<Report<EmailTransferElement>> reports = this.getReports(account);
				  if(reports.size()>0){
					  callback.accept(null);
					  break;
				  }
			  } catch(IOException e){
				  log.log(Level.SEVERE, "unable to load reports for: "+account, e);
			  }
		  }
	}
}

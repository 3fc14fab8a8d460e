/*
 * Holds the state every report shares: the transferred and failed element sets, the working
 * directory, the owner and the path of the saved report file. The report date is derived from the
 * saved file name, and delete() removes both the saved file and the working directory tree.
 */
package it.renvalor.transferclient.report;

import it.renvalor.transferclient.Preferences;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Set;
import java.util.logging.Logger;

public abstract class AbstractReport<T extends TransferElement> implements Report<T> {

	/**
	 * Root for saved reports inside the app's private folder; subclasses add their own subfolder,
	 * such as codi_mail.
	 */
	protected static final String REPORTS_PATH = Preferences.getAppPrivateFolder() + File.separator + "reports";
	private Set<T> transferred, failed;
	private Path directory;
	private String owner;
	private Path reportPath;
	
	private Logger log = Logger.getLogger(getClass().getName());

	@Override
	public Set<T> getTransferred() {
		return transferred;
	}

	public void setTransferred(Set<T> transferred) {
		this.transferred = transferred;
	}

	@Override
	public Set<T> getFailed() {
		return failed;
	}

	public void setFailed(Set<T> failed) {
		this.failed = failed;
	}

	@Override
	public Path getDirectory() {
		return directory;
	}

	public void setDirectory(Path directory) {
		this.directory = directory;
	}

	@Override
	public String getOwner() {
		return this.owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public Path getReportPath(){
		return reportPath;
	}
	public void setReportPath(Path reportPath) {
		this.reportPath = reportPath;
	}
	
	public Date getDate(){
		// Parses the epoch milliseconds after the last '_': "acct_1234567890" gives 1234567890 ms.
		// Fails with NullPointerException before a save or load sets reportPath, and with
		// NumberFormatException if the suffix is not numeric.
		return new Date(Long.parseLong(reportPath.getFileName().toString().substring(reportPath.getFileName().toString().lastIndexOf("_")+1)));
	}
	
	public void delete() throws IOException{
		log.fine("deleting report: "+getReportPath());
		// Skipped for a report never saved; Files.delete still throws if the recorded file no
		// longer exists.
		if(getReportPath()!=null){
			Files.delete(getReportPath());
		}
		log.fine("deleting report: "+getDirectory());
		if(getDirectory()!=null){
			// Removes the whole downloaded mail directory, not only the report file.
			FileUtils.removeRecursive(getDirectory());
		}
	}
}

/*
 * Report over one downloaded mail folder, shared by the concrete mail reports. The builder sets
 * the mail folder and download directory, either directly or from a saved properties file through
 * load(). build() calls update() first, which fills the failed and transferred sets through the
 * subclass hooks. save() writes the two values back to a file named owner_millis under the
 * subclass's reports path, which is the format the report handlers parse.
 */
package it.renvalor.transferclient.report;

import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.properties.Property;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

/**
 * A report capable to handle messages retrieved form mail
 * 
 * this report is common abstract between dh and codi mail. 
 * Ugly thing is mixing Report generics with file generics, but in this case it's ok
 */
public abstract class AbstractMailReport<T extends TransferElement> extends AbstractReport<T> {

	private String mailFolder;

	/**
	 * Keys used both when writing the saved report file and when reading it back in load().
	 */
	private static final String MAIL_FOLDER = "mail_folder", DOWNLOAD_FOLDER = "download_folder";
	
	public static abstract class Builder<T extends TransferElement, E extends ReportBuilder<T, E, K>, K extends AbstractMailReport<T>> extends ReportBuilder<T, E, K> {
		public Builder(K toBuild) {
			super(toBuild);
		}
		@SuppressWarnings("unchecked")
		public E mailFolder(String mailFolder) {
			get().setMailFolder(mailFolder);
			// The cast assumes the builder instance really is of type E, as with
			// MailArchiveReport.Builder passing itself as E.
			return (E) this;
		}
		
		public E load(Properties properties) {
			// Paths.get throws NullPointerException if the saved file lacks the download_folder
			// key.
			Path downloadDirectory = Paths.get(properties.getProperty(DOWNLOAD_FOLDER));
			String mailFolderName = properties.getProperty(MAIL_FOLDER);
			return mailFolder(mailFolderName).directory(downloadDirectory);
		}
		
		@Override
		public Report<T> build() throws IOException {
			get().update();
			return super.build();
		}
	}
	
	@Override
	public void save() throws IOException {
		Path reportsPath = getSavedReportsPath();
		if (!Files.exists(reportsPath)) {
			Files.createDirectories(reportsPath);
		}
		// For owner "acct" this gives something like "acct_1234567890"; handlers split the owner
		// at the last '_' and getDate parses the digits after it, so owners may contain
		// underscores.
		Path fileToSave = reportsPath.resolve(getOwner() + "_" + System.currentTimeMillis());
		try (OutputStream out = Files.newOutputStream(fileToSave); ) {
			Properties reportProperties = new Properties();
			reportProperties.put(DOWNLOAD_FOLDER, getDirectory().toString());
			reportProperties.put(MAIL_FOLDER, this.getMailFolder());
			reportProperties.store(out, "Report");
		}
		// Recorded only after a successful write so delete() and getDate() refer to the file that
		// exists.
		setReportPath(fileToSave);
	}

	protected abstract Path getSavedReportsPath();
	
	/**
	 * this report requires to be DOWNLOAD_FOLDER as single directory to clean / make report from
	 */
	 @Override
	 public void populateRequiredProperties(it.renvalor.transferclient.properties.Properties properties) {
		Collection<String> encryptedFolders = properties.getListProperty(Property.ENCRYPTED_MAIL_FOLDER_LIST, Collections.emptyList());
		
		String folder = getMailFolder();
		Path downloadDir = getDirectory();
		// Exact match on the folder name; the encrypted list defaults to empty, so with no setting
		// the directory is never marked encrypted.
		if (encryptedFolders.contains(folder)) {
			properties.putUserProperty(Property.ENCRYPTED_DIRS, Arrays.asList(downloadDir.toString()));
		}
		// The directory list is replaced with this single download directory, so the transfer
		// works on that folder only.
		properties.putUserProperty(Property.DIRECTORY_LIST, 
				Arrays.asList(downloadDir.toString()));
	}
	 
	 @Override
	 public void update() throws IOException {
		 // Both sets are reloaded from the same directory on each call, replacing earlier
		 // contents.
		 setFailed(loadFailed(getDirectory()));
		 setTransferred(loadTransfered(getDirectory()));
	 }
	 
	 protected abstract Set<T> loadFailed(Path dirToHandle) throws IOException;
	 protected abstract Set<T> loadTransfered(Path dirToHandle) throws IOException;
	 
	 public String getMailFolder() {
		return mailFolder;
	}

	public void setMailFolder(String mailFolder) {
		this.mailFolder = mailFolder;
	}
}

/*
 * Downloads the file at a given URL into the user's home directory and returns where it was saved.
 * The file name is the URL's last path segment, URL-decoded and checked to sit directly in the
 * home folder. The response body is read through a TransferMonitorInput so the monitor can follow
 * progress.
 */
package it.renvalor.transferclient.update;

import it.renvalor.mail.TransferMonitorInput;
import it.renvalor.transferclient.transfer.TransferMonitor;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class DownloadNewVersionTask {

	public Path download(URL urlToDownload, TransferMonitor monitor) throws Exception {
		String fileName = getFileName(urlToDownload);
		Path home = Paths.get(System.getProperty("user.home")).normalize();
		Path target = home.resolve(fileName).normalize();
		// A decoded name such as "..%2Fx" or an empty name would resolve outside home or to home
		// itself, so any target whose parent is not home is rejected.
		if (!home.equals(target.getParent())) {
			throw new IllegalArgumentException("Invalid file name: " + fileName);
		}
		
		Files.createDirectories(target.getParent());
		
		URLConnection connection = urlToDownload.openConnection();
		connection.setDoOutput(false);
		connection.connect();
		// URLConnection reports -1 when the server sends no length.
		long fileSize = connection.getContentLengthLong();
		
		try (InputStream in = new TransferMonitorInput(connection.getInputStream(), fileName, fileSize, monitor)) {
			Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
		}
		
		return target;
	}

	private String getFileName(URL urlToDownload) {
		String fileName;
		if(urlToDownload.getPath().indexOf('/') >= 0) {
			// Takes the text after the last '/', e.g. "/updates/app%20setup.exe" gives
			// "app%20setup.exe", decoded below to "app setup.exe".
			fileName = urlToDownload.getPath().substring(urlToDownload.getPath().lastIndexOf('/') + 1, urlToDownload.getPath().length());					
		} else {
			fileName = urlToDownload.getPath();
		}
		
		try {
			return URLDecoder.decode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return fileName;
		}
	}
}

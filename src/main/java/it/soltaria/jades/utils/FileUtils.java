package it.soltaria.jades.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class FileUtils {
	private final static Logger logger = Logger.getLogger(FileUtils.class);

	/**
	 * Age limit in milliseconds: 5 * 60 * 1000 = 300000, that is five minutes.
	 */
	private static final long MAX_TMP_FILE_AGE = 5*60*1000;

	private static final int BYTE_BUFF_SIZE = 1024;

	/**
	 * Save the byte array in a file
	 * 
	 * @param byteArray
	 *            Bytes to write
	 * @param fileName
	 *            Path of file
	 * @throws FileNotFoundException
	 *             Error during IO operations
	 * @throws IOException
	 *             Error during IO operations
	 */
	public void saveMessage(byte[] byteArray, String fileName)
			throws FileNotFoundException, IOException {
		FileOutputStream fos = null;
		try {
			// Any existing file at this path is overwritten.
			fos = new FileOutputStream(fileName);
			fos.write(byteArray);
		} finally {
			closeStream(fos);
		}
	}

	/**
	 * Load a file in byte array
	 * 
	 * @param fileName
	 *            File name
	 * @return Byte array of the file
	 * @throws FileNotFoundException
	 *             Error during IO operations
	 * @throws IOException
	 *             Error during IO operations
	 */
	public byte[] loadMessage(String fileName) throws FileNotFoundException,
			IOException {
		ByteArrayOutputStream baos = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileName);
			baos = new ByteArrayOutputStream();
			byte[] buff = new byte[BYTE_BUFF_SIZE];
			int readSize = 0;
			while ((readSize = fis.read(buff)) != -1) {
				baos.write(buff, 0, readSize);
			}
			// The whole file is held in memory.
			return baos.toByteArray();
		} finally {
			closeStream(fis);
			closeStream(baos);
		}
	}

	/**
	 * Generates and returns a temporary file
	 * 
	 * @return A temporary File, or null if it could not be created
	 */
	public synchronized File generateTempFile() {
		File toReturn = null;
		try {
			// The nanoTime value is used as the suffix. createTempFile still guarantees a unique
			// name.
			toReturn = File.createTempFile("jades",Long
					.toString(System.nanoTime()));
		} catch (IOException ioe) {
			logger.error("Error generating temporary file",ioe);
		}
		return toReturn;
	}

	/**
	 * Genera la directory da utilizzare per i temporanei relativi alla verifica
	 * della firma. la directory dovrà essere pulita non appena i relativi file
	 * non siano più utili alla gestione della verifica
	 * 
	 * @return La directory temporanea creata
	 */
	public synchronized File generateTempDir(File parentDir) throws IOException {
		// createTempFile reserves a unique name. The file is then deleted and a directory is made
		// under the same name.
		File temp = File.createTempFile("jades",Long.toString(System.nanoTime()),parentDir);
		if(!(temp.delete()))
		{
			throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
		}
		if(!(temp.mkdir())) 
		{
			throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
		}
		return temp;
	}

	/**
	 * Saves contents of th einput stream into a temp file and returns it
	 * 
	 * @param is
	 *            Stream to be copied in the temp file
	 * @return A temp file
	 * @throws IOException
	 *             Si è verificato un errore in fase di salvataggio del file
	 */
	public synchronized File saveTempFile(InputStream is) throws IOException
	{
		File toReturn = File.createTempFile("jades-tmp-",".tmp");
		return saveTempFile(is,toReturn);
	}
	
	/**
	 * The input stream is not closed here; the caller owns it.
	 */
	public synchronized File saveTempFile(InputStream is,File outFile) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outFile);
			int readBytes = 0;
			byte[] buff = new byte[BYTE_BUFF_SIZE];
			while ((readBytes = is.read(buff)) != -1) {
				fos.write(buff, 0, readBytes);
			}
		} finally {
			closeStream(fos);
		}
		return outFile;
	}

	/**
	 * Rimuove il contenuto della directory e, se richiesto, la directory stessa
	 * 
	 * @param dir
	 *            Directory da rimuove
	 * @param removeDir
	 * 			  adds the dir itself
	 * @param timed
	 * 	          realtive to MAX_TMP_FILE_AGE			  
	 */
	public synchronized void cleanUpDir(File dir, boolean removeDir, boolean timed) {
		if (dir == null) {
			logger.warn("Passed directory is null");
			return;
		}
		// listFiles returns null when the path is missing, is not a directory, or cannot be read.
		File[] children = dir.listFiles();
		if(children == null)
		{
			logger.warn("Directory removed elsewhere");
			return;
		}
		for (File child : children) {
			if (child.isFile()) {
				cleanUpFile(child, timed);
			} else {
				// Subdirectories follow the same rules: with removeDir they are deleted after
				// their content.
				cleanUpDir(child, removeDir,timed);
			}
		}
		if(removeDir)
		{
			// delete only succeeds on an empty directory, and its result is ignored. With timed
			// set, recent files left inside keep the directory.
			dir.delete();
		}
	}

	public void cleanUpFile(File file, boolean timed) {
		// Files modified within the last five minutes are kept. A missing file has lastModified 0,
		// so deletion is attempted.
		if(timed && (System.currentTimeMillis() - file.lastModified() <= MAX_TMP_FILE_AGE))
		{
			logger.trace(String.format("Recent file (younger than ms [%s]) skip: %s",MAX_TMP_FILE_AGE,file));
		} else
		{
			boolean deleted = file.delete();
			if(deleted)
			{
				logger.trace(String.format("Deleted file: [%s]",file));
			} else
			{
				logger.trace(String.format("Not deleted file: [%s]",file));
			}
		}
	}

	/**
	 * Neither stream is closed. Read or write errors are logged and rethrown.
	 */
	public void copyContent(InputStream is, OutputStream os) throws IOException {
		if ((is == null) || (os == null)) {
			logger.debug("Requested to copy content but some streams are null");
			return;
		}
		byte[] buff = new byte[BYTE_BUFF_SIZE];
		int read = 0;
		try {
			while ((read = is.read(buff)) > -1) {
				os.write(buff, 0, read);
			}
		} catch (IOException ioe) {
			String msg = String.format("Error writing content file: %s", ioe
					.getMessage());
			logger.error(msg);
			logger.debug(msg, ioe);
			throw ioe;
		} 
	}

	public byte[] calculateDigest(File file, String algID)
			throws GeneralSecurityException {
		// A null file yields a null digest, not an exception.
		if (file == null) {
			return null;
		}
		MessageDigest md = null;
		FileInputStream fis = null;
		DigestInputStream dis = null;
		try {
			long startTime = System.currentTimeMillis(); 
			md = MessageDigest.getInstance(algID);
			fis = new FileInputStream(file);

			dis = new DigestInputStream(fis, md);
			byte[] buffer = new byte[BYTE_BUFF_SIZE];
			// Reading through the stream updates the digest
			while (dis.read(buffer) != -1) {

			}
			md = dis.getMessageDigest();
			byte[] mdBytes = md.digest();
			if(logger.isTraceEnabled())
			{
				logger.trace(String.format("Time spent calculating digest for: [%s]; ms. %s",file,System.currentTimeMillis()-startTime));
			}
			return mdBytes;
		} catch (NoSuchAlgorithmException nsae) {
			String msg = "Error calculating file digest";
			logger.debug(msg, nsae);
			throw new GeneralSecurityException(msg, nsae);
		} catch (FileNotFoundException fnfe) {
			String msg = "Error reading file to digest";
			logger.debug(msg, fnfe);
			throw new GeneralSecurityException(msg, fnfe);
		} catch (IOException ioe) {
			String msg = "Error reading file to digest";
			logger.debug(msg, ioe);
			throw new GeneralSecurityException(msg, ioe);
		} finally {
			// Closing dis also closes fis. The second close has no further effect.
			closeStream(dis);
			closeStream(fis);
		}
	}

	/**
	 * A missing file is only logged, never thrown; read and write errors are rethrown. The output
	 * stream stays open.
	 */
	public synchronized void saveContent(String origFileName,
			OutputStream ostream) throws IOException {
		File contentFile = new File(origFileName);
		if (contentFile.exists()) {
			byte[] buff = new byte[BYTE_BUFF_SIZE];
			int read = 0;
			FileInputStream contentFis = null;
			try {
				contentFis = new FileInputStream(contentFile);
				while ((read = contentFis.read(buff)) > -1) {
					ostream.write(buff, 0, read);
				}
			} catch (FileNotFoundException fnfe) {
				String msg = String.format("Error writing content file: %s", fnfe
						.getMessage());
				logger.error(msg);
				logger.debug(msg, fnfe);
			} catch (IOException ioe) {
				String msg = String.format("Error writing content file: %s", ioe
						.getMessage());
				logger.error(msg);
				logger.debug(msg, ioe);
				throw ioe;
			} finally {
				closeStream(contentFis);
			}
		} else {
			logger.error(String.format("Content file does not exist: [%s]",
					contentFile));
		}
	}

	/**
	 * Closes the input stream and manages exceptions
	 * 
	 * @param is
	 *            Interesting Stream
	 */
	private void closeStream(InputStream is) {
		// Close failures are ignored on purpose, so cleanup in finally blocks cannot mask the main
		// exception.
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Closes the output stream and manages exceptions
	 * 
	 * @param os
	 *            Output Stream
	 */
	private void closeStream(OutputStream os) {
		try {
			if (os != null) {
				os.close();
			}
		} catch (IOException e) {
		}
	}

}

/*
 * Builds zip archives from files and directory trees and extracts archives into a directory.
 * zipFiles replaces any existing output and passes each given path to the recursive compress,
 * which names each entry by its path below the given item. extractAll opens the archive as a zip
 * file system and copies every entry out, logging and skipping any entry that fails.
 */
package it.renvalor.transferclient.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	
	private static final Logger log = Logger.getLogger(ZipUtils.class.getName());
	
	private static void compress(File f, String path, ZipOutputStream zos) throws IOException {
		boolean isDirectory = f.isDirectory();
		// Directories get a trailing "/" so their entry reads as a directory. For docs/a.txt under
		// path "", this yields "docs/" and then "docs/a.txt".
		String nextPath = path + f.getName() + ( isDirectory ? "/" : "" );
		ZipEntry zipEntry = new ZipEntry(nextPath);
		zos.putNextEntry(zipEntry);
		log.finest("file = " + f.getAbsolutePath());
		if (isDirectory) {
			File[] ch = f.listFiles();
			for (int i = 0; i < ch.length; i++)
			{
				compress(ch[i], nextPath, zos);
			}
		}else if (f.isFile()){
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				byte[] readBuffer = new byte[4096];
				int bytesIn = 0;
				while((bytesIn = fis.read(readBuffer)) != -1){
					zos.write(readBuffer, 0, bytesIn);
				}
			}finally {
				StreamUtils.closeQuietly(fis);
			}
		}
	}


	public static void zipFiles(Path outputPath, Path[] paths) throws IOException {
		if (paths == null || paths.length <=0)
			throw new IllegalArgumentException("no paths to zip");

		ZipOutputStream out = null;
		FileOutputStream fout = null;
		if (outputPath.toFile().exists()) Files.delete(outputPath);

		Files.createDirectories(outputPath.getParent());
		Files.createFile(outputPath);
		try {
			out = new ZipOutputStream(new FileOutputStream(outputPath.toFile()));
			for (Path p : paths){
				// Each given path becomes a top-level entry, so two inputs with the same file name
				// make putNextEntry throw on the duplicate name.
				compress(p.toFile(), "", out);
			}
			out.close();
		} finally {
			StreamUtils.closeQuietly(out);
			StreamUtils.closeQuietly(fout);
		}
	}
	
	
	public static void extractAll(final Path fromZip, final Path toDirectory) throws IOException {
		
		log.severe(fromZip.toString());
		
		try (FileSystem zipFile = FileSystems.newFileSystem(fromZip, ZipUtils.class.getClassLoader())) {
	    for (Path root : zipFile.getRootDirectories()) {
	    	// Files.walk visits parents before children, so each directory is copied as an empty
	    	// directory before its files are copied into it.
	    	try (Stream<Path> walk = Files.walk(root)) {
				walk.forEach(path -> {
					try {
						log.finest("unzipping: " + path);
						log.finest("to: " + toDirectory.resolve(path.getRoot().relativize(path).toString()));
						// The relative path is turned into a string because the zip path belongs
						// to another file system and cannot be resolved against toDirectory
						// directly. The root entry resolves to toDirectory itself. Files.copy
						// fails on existing targets, and each such failure is logged for that
						// entry only.
						Files.copy(path, toDirectory.resolve(path.getRoot().relativize(path).toString()));
					} catch (Throwable e) {
						log.log(Level.SEVERE, "unable to unzip file: " + path, e);
					}
				});
			} catch (IOException e) {
				log.log(Level.SEVERE, "unable to get zip file list: " + fromZip, e);
			}
       }
		}
	}
	
}

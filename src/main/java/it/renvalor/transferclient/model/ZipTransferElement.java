/*
 * Packs a set of files into one named zip in the JVM's temporary-file directory, or wraps an
 * existing zip, and reports that zip as the only file to transfer. After transfer,
 * getCompletedPaths says where the zip and its sources should end up. When another element is
 * wrapped, that element decides where the sources go.
 */
package it.renvalor.transferclient.model;

import it.renvalor.transferclient.utils.ZipUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ZipTransferElement extends AbstractTransferElement{

	private TransferElement baseElement;
	private Path [] paths;
	private Path [] zip;
	private Path moveZipTo;
	
	public ZipTransferElement(String zipName,Path ... paths) throws IOException {
		if(paths==null || paths.length==0)throw new IllegalArgumentException("invalid path list");
		
		this.paths=paths;
		// A temp file is created and then renamed, so the zip lands in the temp directory under
		// zipName; Files.move without options throws if a file with that name already exists
		// there.
		Path tempZipfile = Files.createTempFile("", "");
		Path zipPath = tempZipfile.toAbsolutePath().getParent().resolve(zipName);
		Files.move(tempZipfile, zipPath);
		ZipUtils.zipFiles(zipPath, paths);
		zip=new Path [] {zipPath};
		
	}
	public ZipTransferElement(String zipName,TransferElement baseElement) throws IOException {
		this(zipName, baseElement.getFiles());
		this.baseElement=baseElement;
	}
	public ZipTransferElement(String zipName,TransferElement baseElement, Path moveZipTo) throws IOException {
		this(zipName,baseElement);
		this.moveZipTo=moveZipTo;
	}

	public ZipTransferElement(Path zipFile) {
		this.zip=new Path [] {zipFile};
		// A completed zip goes to a "sent" folder beside its parent folder, e.g. /data/out/a.zip
		// maps to /data/sent/a.zip.
		this.moveZipTo=zipFile.toAbsolutePath().getParent().getParent().resolve("sent");
		this.paths=new Path[0];
	}
	
	@Override
	public Path[] getFiles() {
		return zip;
	}

	@Override
	public Map<Path, Path> getCompletedPaths() {
		Map<Path,Path> result=new HashMap<>();
		Path zipMoved=moveZipTo;
		if(zipMoved!=null) {
			zipMoved.toFile().mkdirs();
			zipMoved=zipMoved.resolve(zip[0].getFileName());
		}
		// With no moveZipTo the zip maps to null; HashMap accepts the null value.
		result.put(zip[0], zipMoved);
		
		if(baseElement!=null) {
			result.putAll(baseElement.getCompletedPaths());
		}
		else {
			for (Path p : paths) {
				// Same sent-folder rule for each source file: /in/x.pdf maps to /sent/x.pdf, and
				// the folder is created if absent.
				Path moved=p.getParent().getParent().resolve("sent");
				moved.toFile().mkdirs();
				moved=moved.resolve(p.getFileName());
				result.put(p, moved);
			}
		}
		return result;
	}
	@Override
	public boolean canEncrypt(int i) {
		return false;
	}
	@Override
	public boolean canSign(int i) {
		return false;
	}
	@Override
	public TransferElement getBaseElement() {
		return baseElement==null?this:baseElement.getBaseElement();
	}


}

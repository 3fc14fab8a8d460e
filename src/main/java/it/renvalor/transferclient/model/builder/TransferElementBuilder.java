/*
 * Builds a TransferElement as a chain of wrappers. A static create method picks the innermost
 * element from files on disk, each instance method replaces the held element with a new one
 * wrapping it, and build returns the outermost. The order of calls is the nesting order, so
 * createFromPdf(pdf, xml).withEncryption(k).asZipFile("x.zip").build() yields a zip element around
 * an encrypted element around the PDF element. collect turns several builders into one collection
 * element that can itself be wrapped further.
 */
package it.renvalor.transferclient.model.builder;

import it.renvalor.transferclient.compat.StreamSupport;
import it.renvalor.transferclient.exception.EncryptionException;
import it.renvalor.transferclient.model.DirWithSequenceTransferElement;
import it.renvalor.transferclient.model.EmailTransferElement;
import it.renvalor.transferclient.model.EncryptZipContentTransferElement;
import it.renvalor.transferclient.model.EncryptedTransferElement;
import it.renvalor.transferclient.model.PdfWithXmlDescriptorTransferElement;
import it.renvalor.transferclient.model.ReceiptTransferElement;
import it.renvalor.transferclient.model.SignZipContentTransferElement;
import it.renvalor.transferclient.model.SignedTransferElement;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.model.TransferElementCollection;
import it.renvalor.transferclient.model.XmlTransferElement;
import it.renvalor.transferclient.model.ZipTransferElement;
import it.renvalor.transferclient.model.testing.NoMoveTransferElement;
import it.renvalor.transferclient.properties.Properties;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SignatureException;
import java.util.Collection;

public class TransferElementBuilder {

	/**
	 * Current outermost element; every with, as or noMove step replaces it with a wrapper around
	 * its previous value.
	 */
	private TransferElement element;

	private TransferElementBuilder(TransferElement base) {
		this.element = base;
	}

	public static TransferElementBuilder createFromPdf(Path pdf, Path xml) {
		return new TransferElementBuilder(new PdfWithXmlDescriptorTransferElement(pdf, xml));
	}

	public static TransferElementBuilder createFromPdfDir(Path dir) {
		return new TransferElementBuilder(new DirWithSequenceTransferElement(dir));
	}

	public TransferElementBuilder withEncryption(String keyEx) throws EncryptionException {
		this.element = new EncryptedTransferElement(this.element, keyEx);
		return this;
	}

	/**
	 * The zip is written right away from the files the current element reports, so any step that
	 * changes those files must come before this call; moveZipTo is the folder the zip is moved to
	 * once completed.
	 */
	public TransferElementBuilder asZipFile(String name, Path moveZipTo) throws IOException {
		this.element = new ZipTransferElement(name, this.element, moveZipTo);
		return this;
	}
	
	/**
	 * Without a target folder the completed zip maps to null, while its source files still follow
	 * the wrapped element's own completed paths.
	 */
	public TransferElementBuilder asZipFile(String name) throws IOException {
		this.element = new ZipTransferElement(name, this.element);
		return this;
	}
	
	
	/**
	 * Makes every file of the chain below report itself as its completed location, so nothing is
	 * moved; steps added after this one wrap it and can add their own moves again.
	 */
	public TransferElementBuilder noMoveOnCompleted() {
		this.element = new NoMoveTransferElement(this.element);
		return this;
	}
	
	public TransferElement build() {
		return this.element;
	}

	/**
	 * Each builder is built at this moment, so later calls on those builders no longer change what
	 * the collection holds.
	 */
	public static TransferElementBuilder collect(TransferElementBuilder... elements) {
		return new TransferElementBuilder(
				new TransferElementCollection(StreamSupport.stream(elements).map(b -> b.build()).toArray(TransferElement[]::new)));
	}
	
	public static TransferElementBuilder collect(Collection<TransferElementBuilder> elements) {
		return collect(elements.toArray(new TransferElementBuilder[0]));
	}

	public TransferElementBuilder withSignature(Properties properties) throws SignatureException, InterruptedException {
		this.element = new SignedTransferElement(this.element,properties);
		return this;
	}

	public static TransferElementBuilder createFromEmailFile(Path email) {
		return new TransferElementBuilder(new EmailTransferElement(email));
	}

	public static TransferElementBuilder createFromReceiptFile(Path receipt,Path descriptor) {
		return new TransferElementBuilder(new ReceiptTransferElement(receipt,descriptor));
	}

	public static TransferElementBuilder createFromZipFile(Path zipFile) {
		return new TransferElementBuilder(new ZipTransferElement(zipFile));
	}

	public TransferElementBuilder withZipContentSign(Properties properties) throws SignatureException, IOException, InterruptedException {
		this.element = new SignZipContentTransferElement(this.element,properties);
		return this;
	}
	
	public TransferElementBuilder withZipContentEncryption(String secret) throws EncryptionException {
		this.element = new EncryptZipContentTransferElement(this.element,secret);
		return this;
	}


	public static TransferElementBuilder createFromXml(Path xml) {
		return new TransferElementBuilder(new XmlTransferElement(xml));
	}

}

/*
 * Client session over the SOAP service: connect first calls getHub, may switch wsdlUrl to the
 * endpoint it returns, then logs in, and every checked reply that carries a token replaces the
 * stored one. Upload and download calls go through wsInvoke, which validates the reply with
 * parseResponseOrThrow and, on an expired token, reconnects with the stored credentials and
 * repeats the whole call once. Block uploads read the file in 1 MB chunks. Every intermediate
 * chunk goes with isLast false and no digest; the final chunk carries the SHA-256 of the whole
 * file plus the optional descriptor and its hash. The endpoints differ only in the
 * FileBlockSendFunction lambda each public method supplies. Without a prior successful connect
 * there is no token and no credentials, so an expiry reply ends in FatelWsException with code 100.
 */
package it.renvalor.fatel.ws;

import it.renvalor.fatel.ws.soap.FatelwV1Return;
import it.renvalor.fatel.ws.soap.FatelwV1SoapBindingStub;
import it.renvalor.transferclient.transfer.upload.ws.WsProgressMonitor;
import it.renvalor.transferclient.utils.Crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joox.JOOX;
import org.joox.Match;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FatelWsWrapper {

	/**
	 * Chunk size for block uploads; a read shorter than this is treated as the final chunk.
	 */
	private static final int FILE_BLOCK_SIZE_BYTE = 1048576; // 1 MB

	/**
	 * Starts as the given address and is replaced during connect by the URL returned from getHub,
	 * so later stubs target that endpoint.
	 */
	private URL wsdlUrl;
	/**
	 * Overwritten by any non-empty token in a checked reply; the upload lambdas read it at call
	 * time, so a retry after reconnect uses the new value.
	 */
	private String token;
	private final Logger log = Logger.getLogger(getClass().getName());
	/**
	 * Credentials are stored only after connect succeeds; auth reuses them to reconnect when the
	 * token expires.
	 */
	private String password;
	private String username;
	private WsServiceFactory wsServiceFactory;

	public FatelWsWrapper(URL wsdlUrl, WsServiceFactory factory) {
		this.wsdlUrl = wsdlUrl;
		this.wsServiceFactory = factory;
	}

	/**
	 * Resolves the endpoint first so the login goes to the URL from getHub; the token in the login
	 * reply is stored by checkSuccessOrThrow.
	 */
	public void connect(String username, String password) throws Exception {
		locateUserWs(username, password);

		parseResponseOrThrow(createService(wsdlUrl).connect(username, password, "001"));

		this.username = username;
		this.password = password;
	}

	/**
	 * Throws code 500 when getHub returns no XML body; an empty or missing url element leaves
	 * wsdlUrl unchanged, otherwise the service path is appended to the returned base.
	 */
	private void locateUserWs(String username, String password) throws Exception {
		FatelwV1Return result = createService(wsdlUrl).getHub(username, password);
		
		Match doc = parseResponseOrThrow(result).orElseThrow(throwEmptyResponseException());
		String newUrl = doc.find("url").text(); 
		if(newUrl != null && !newUrl.isEmpty()) {
			wsdlUrl = new URL(newUrl + "/services/fatelwV1?WSDL");
			log.info("url changed due to getHub call : "+wsdlUrl);			
		}
	}

	/**
	 * Supplier for orElseThrow, used wherever a reply with an empty body is an error.
	 */
	private Supplier<FatelWsException> throwEmptyResponseException() {
		return () ->new FatelWsException(500, "Empty response"); 
	}

	/**
	 * Sends the whole file as one final block with its in-memory SHA-256, so the file is read
	 * fully into memory; the parsed reply is discarded.
	 */
	public void sendReceivedReceipt(Path receiptFile, Path receiptDescriptor) throws Exception {

		wsInvoke(() -> {
			byte[] fileBytes = Files.readAllBytes(receiptFile);
			byte[] shaFileBytes = Crypto.sha256(fileBytes);

			return sendFinalReceivedReceiptFileBlock(receiptFile.getFileName().toString(), fileBytes, 
					shaFileBytes, receiptDescriptor, (fileName, fileContent, digest, descriptorBytes, shaDescriptorBytes, isLast) -> {
				return createService(wsdlUrl).sendDocumentFP(token, fileName, fileContent, digest, descriptorBytes, shaDescriptorBytes, isLast, "AC");
			});
		});
	}

	/**
	 * The stub is built once before the upload, so a retry after reconnect reuses it while still
	 * picking up the refreshed token.
	 */
	public Match sendReceivedReceiptInBlocks(Path receiptFile, Path receiptDescriptor, ProgressMonitor progressMonitor) throws Exception {

		FatelwV1SoapBindingStub service = createService(wsdlUrl);
		return sendReceiptInBlock(receiptFile, receiptDescriptor, progressMonitor, (fileName, fileContent, digest, descriptorBytes, shaDescriptorBytes, isLast) ->
		service.sendDocumentFP(token, fileName, fileContent, digest, descriptorBytes, shaDescriptorBytes, isLast, "AC") );
	}

	/**
	 * The channel is opened inside the wsInvoke callable, so a token-expiry retry reopens the file
	 * and resends it from the first block.
	 */
	private Match sendReceiptInBlock(Path receiptFile, Path receiptDescriptor, ProgressMonitor progressMonitor, FileBlockSendFunction function) throws FatelWsException, Exception {
		return wsInvoke(() -> {

			try (SeekableByteChannel channel = Files.newByteChannel(receiptFile, StandardOpenOption.READ)) {
				// Reports 0 of the total before the first block is sent.
				updateProgress(progressMonitor, channel.position(), channel.size());

				ByteBuffer fileBuffer = ByteBuffer.allocate(FILE_BLOCK_SIZE_BYTE);
				int read;
				MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
				shaDigest.reset();
				// Each read fills up to 1 MB; the bytes are copied out, the buffer is cleared for
				// the next read, and the running SHA-256 is updated so the final block carries the
				// hash of the whole file.
				while( (read = channel.read(fileBuffer)) > 0 ) {
					byte[] readBytes = new byte[read];
					// Rewinds so get copies exactly the first read bytes; the limit stays at
					// capacity.
					fileBuffer.position(0);
					fileBuffer.get(readBytes);
					fileBuffer.clear();

					shaDigest.update(readBytes);
					Optional<FatelwV1Return> result = sendNextFileBlock(receiptFile.getFileName().toString(), readBytes, channel.position(), channel.size(), receiptDescriptor, shaDigest, function);
					updateProgress(progressMonitor, channel.position(), channel.size());
					// A present result means the final block was sent; its reply goes back to
					// wsInvoke for checking.
					if(result.isPresent()) return result.get();
				}
				// Reached when no block was sent as final, as for an empty file.
				throw new IllegalArgumentException("file is empty");
			}
		}).orElseThrow(throwEmptyResponseException());
	}

	/**
	 * Same block upload through sendDocumentAsync; the descriptor and its hash travel only on the
	 * last block.
	 */
	public Match sendIssuedReceiptInBlocks(Path receiptFile, Path receiptDescriptor, WsProgressMonitor progressMonitor) throws FatelWsException, Exception {
		FatelwV1SoapBindingStub service = createService(wsdlUrl);
		return sendReceiptInBlock(receiptFile, receiptDescriptor, progressMonitor, (fileName, fileContent, digest, descriptorBytes, shaDescriptorBytes, isLast) -> {
			return service.sendDocumentAsync(token, fileName, fileContent, digest, descriptorBytes, shaDescriptorBytes, isLast);
		});
	}

	/**
	 * Multi-receipt upload with a null descriptor, so the final block's descriptor fields are null
	 * and this lambda does not forward them.
	 */
	public Match sendIssuedReceiptsInBlocks(Path receiptsFile, WsProgressMonitor progressMonitor) throws FatelWsException, Exception {

		FatelwV1SoapBindingStub service = createService(wsdlUrl);
		return sendReceiptInBlock(receiptsFile, null, progressMonitor, (fileName, fileContent, digest, descriptorBytes, shaDescriptorBytes, isLast) -> {
			return service.sendDocumentsAsync(token, fileName, fileContent, digest, isLast);
		});
	}

	/**
	 * Like sendIssuedReceiptsInBlocks, but through sendDocumentsFP with the same fixed extra
	 * argument as the single received-receipt upload.
	 */
	public Match sendReceivedReceiptsInBlocks(Path receiptsFile, WsProgressMonitor progressMonitor) throws FatelWsException, Exception {

		FatelwV1SoapBindingStub service = createService(wsdlUrl);
		return sendReceiptInBlock(receiptsFile, null, progressMonitor, (fileName, fileContent, digest, descriptorBytes, shaDescriptorBytes, isLast) -> {
			return service.sendDocumentsFP(token, fileName, fileContent, digest, isLast, "AC");
		});
	}

	/**
	 * For a 2097152-byte file, the first 1 MB read ends at position 1048576, below the size, so
	 * that block goes as partial. The second ends at 2097152 with a full block, so it goes as
	 * final. A 2.5 MB file instead finishes on a 0.5 MB short block.
	 */
	private Optional<FatelwV1Return> sendNextFileBlock(String receiptFileName, byte[] readBytes, 
			long channelPosition, long fileSize, Path receiptDescriptor, MessageDigest shaDigest, FileBlockSendFunction function) throws Exception {

		if(readBytes.length == FILE_BLOCK_SIZE_BYTE) {

			if(channelPosition == fileSize) {
				// if block size == block size allowed and this is the end of file (channelPosition == fileSize)
				// then call sendFinalReceivedReceiptFileBlock otherwise call sendPartialReceivedReceiptFileBlock
				FatelwV1Return result = sendFinalReceivedReceiptFileBlock(receiptFileName, readBytes, shaDigest.digest(), receiptDescriptor, function);
				return Optional.of(result);

			} else {
				FatelwV1Return result = sendPartialReceivedReceiptFileBlock(receiptFileName, readBytes, function);
				// Partial replies are validated at once, so an error stops the upload before the
				// next block; an expired token here reaches wsInvoke and restarts the whole
				// upload.
				parseResponseOrThrow(result);
				return Optional.empty();
			}
		} else {
			// if block size < block size allowed then it is the end of file
			// so don't check channelPosition == fileSize
			FatelwV1Return result = sendFinalReceivedReceiptFileBlock(receiptFileName, readBytes, shaDigest.digest(), receiptDescriptor, function);
			return Optional.of(result);
		}
	}

	/**
	 * Reads the descriptor only for the final block; with a null path both descriptor fields are
	 * sent as null.
	 */
	private FatelwV1Return sendFinalReceivedReceiptFileBlock(String fileName, byte[] fileBuffer, byte[] digest, Path receiptDescriptor, FileBlockSendFunction function) throws Exception {
		byte[] descriptorBytes = null;
		byte[] shaDescriptorBytes = null;
		if(receiptDescriptor != null) {
			descriptorBytes = Files.readAllBytes(receiptDescriptor);
			shaDescriptorBytes = Crypto.sha256(descriptorBytes);
		}
		return function.apply(fileName, fileBuffer, digest, descriptorBytes, shaDescriptorBytes, true);
	}

	private FatelwV1Return sendPartialReceivedReceiptFileBlock(String fileName, byte[] fileBuffer, FileBlockSendFunction function) throws Exception {
		return function.apply(fileName, fileBuffer, null, null, null, false);
	}

	/**
	 * A null monitor is allowed, and any Throwable from the monitor is logged so it cannot abort
	 * the upload.
	 */
	private void updateProgress(ProgressMonitor progressMonitor, long progress, long total) {
		if(progressMonitor != null) {
			try {
				progressMonitor.progress(progress, total);
			} catch(Throwable e) {
				log.log(Level.SEVERE, "trapped error in progress monitor", e);
			}
		}
	}

	/**
	 * The stub is created inside the callable, so a retry after reconnect targets the possibly
	 * updated wsdlUrl; an empty reply body throws code 500.
	 */
	public Match downloadAsyncResult(String fileToDownload) throws FatelWsException, Exception {
		return wsInvoke(() -> {
			FatelwV1SoapBindingStub service = createService(wsdlUrl);
			return service.getEsitoImport(token, fileToDownload);
		}).orElseThrow(throwEmptyResponseException());
	}

	/**
	 * Runs the call and, if its reply signals an expired token, reconnects via auth and runs it
	 * exactly once more; a second expiry propagates as AuthTokenExpiredException.
	 */
	private Optional<Match> wsInvoke(Callable<FatelwV1Return> method) throws Exception {
		try {
			FatelwV1Return result = method.call();
			return parseResponseOrThrow(result);

		} catch (AuthTokenExpiredException e) {
			auth();
			FatelwV1Return result = method.call();
			return parseResponseOrThrow(result);
		}		
	}

	/**
	 * Without stored credentials, as before the first successful connect, reconnection fails with
	 * code 100.
	 */
	private void auth() throws Exception {
		if(username != null && password != null) {
			connect(username, password);
		} else throw new FatelWsException(100, "No username or password provided");
	}

	/**
	 * Stores any non-empty token before checking the code, so even failing replies refresh it.
	 * Code 0 is success, 100 takes the retry path, and any other code becomes FatelWsException.
	 */
	private void checkSuccessOrThrow(FatelwV1Return result) throws FatelWsException, AuthTokenExpiredException {
		if(result.getToken() != null && !result.getToken().isEmpty()) 
			this.token = result.getToken();

		if(result.getCode() == 100) {
			throw new AuthTokenExpiredException();

		} else if(result.getCode() != 0) {

			throw new FatelWsException(result.getCode(), result.getMessage());
		}
	}

	/**
	 * Validates first, then parses a non-empty body as UTF-8 XML into a jOOX Match; a null or
	 * empty body yields Optional.empty, which callers needing data turn into code 500.
	 */
	private Optional<Match> parseResponseOrThrow(FatelwV1Return result) throws SAXException, IOException, ParserConfigurationException, FatelWsException, AuthTokenExpiredException {
		checkSuccessOrThrow(result);
		if(result.getResponse() != null && ! result.getResponse().isEmpty()) {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Any reply containing a DOCTYPE declaration fails here with a parse exception.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			try(InputStream is = new ByteArrayInputStream(result.getResponse().getBytes("UTF-8"))) {
				Document doc = dBuilder.parse(is);

				return Optional.of(JOOX.$(doc));
			}
		}        
		return Optional.empty();
	}

	private FatelwV1SoapBindingStub createService(URL url) {
		return wsServiceFactory.createService(url);
	}

	/**
	 * Sends the current token without checking the reply, so service errors on logout are not
	 * reported.
	 */
	public void disconnect() throws Exception {
		createService(wsdlUrl).disconnect(token);	
	}
}

/*
 * Provides AES encryption and decryption of byte arrays and whole files, AES keys built from a
 * secret string, hex conversion of keys, and SHA-256 digests. The file methods stream the source
 * through a CipherOutputStream built by the private cipher factories. When source and target are
 * the same path, they write a sibling ".temp" file and then put it in place of the source. Key
 * derivation trims the secret and hashes its UTF-8 bytes with MD5, giving a 16-byte AES-128 key
 * that aesEncrypt, aesDecrypt and the file methods accept. aes128HexKeyFromString returns the same
 * key as 32 hex characters.
 */
package it.renvalor.transferclient.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jdt.annotation.Nullable;

public class Crypto {
	/**
	 * Maps a value 0–15 to its uppercase hex digit; bytesToHex indexes it with each half of a
	 * byte.
	 */
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	// legge sorgentFile e crea targetFile con criptati i dati: se sorgente e
	// destinazione coincidono si passa da un file temporaneo
	public static void aesEncryptFile(Path sorgentFile, Path targetFile, byte[] keyInBytes) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
	{
		if (targetFile.getParent() != null) Files.createDirectories(targetFile.getParent());
		boolean temp = false;
		if (sorgentFile.equals(targetFile)) {
			// When input and output are the same path, writing to "name.temp" beside it avoids
			// truncating the file while it is still being read.
			targetFile = targetFile.getParent().resolve(targetFile.getFileName()+".temp");
			temp = true;
		}

		OutputStream os = null;
		InputStream is = null;
		try {
			os = new CipherOutputStream(Files.newOutputStream(targetFile), createAesEncryptCipher(keyInBytes));
			is = Files.newInputStream(sorgentFile);

			StreamUtils.copy(is, os);
			// Closing inside the try writes the cipher's final block, so an error there reaches
			// the caller; the finally calls cover the paths where an earlier step failed.
			os.close();
		} finally {
			StreamUtils.closeQuietly(is);
			StreamUtils.closeQuietly(os);
		}

		// The source is deleted before the move because Files.move without options fails if the
		// target already exists.
		if (temp) {
			Files.delete(sorgentFile);
			Files.move(targetFile, sorgentFile);
		}
	}

	private static Cipher createAesEncryptCipher(byte[] keyInBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		// Plain "AES" leaves mode and padding to the provider's default; the decrypt factory uses
		// the same string, so both directions match.
		Cipher aesCipher = Cipher.getInstance("AES");
		Key key = new SecretKeySpec(keyInBytes,"AES");
		aesCipher.init(Cipher.ENCRYPT_MODE,key);
		return aesCipher;
	}
	private static Cipher createAesDecryptCipher(byte[] keyInBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher aesCipher = Cipher.getInstance("AES");
		Key key = new SecretKeySpec(keyInBytes,"AES");
		aesCipher.init(Cipher.DECRYPT_MODE,key);
		return aesCipher;
	}
	
	public static byte[] bytesFromHex(String keyInHex) {
		int len = keyInHex.length();
		// Expects an even number of hex digits. For "4F", digit('4')<<4 plus digit('F') gives
		// 64+15=79, stored as byte 0x4F. An odd length makes charAt(i+1) throw.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i/2] = (byte) ((Character.digit(keyInHex.charAt(i), 16) << 4) +
					Character.digit(keyInHex.charAt(i+1), 16));
		}
		return data;
	}
	
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking with 0xFF turns a negative byte such as -1 into 255, so both halves index
			// 0–15 and produce "FF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	// legge targetFile e scrive in sourceCryptedPath i dati decrittati
	public static void aesDecryptFile(Path targetFile, Path sourceCryptedPath, byte[] keyInBytes) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		if (sourceCryptedPath.getParent() != null) Files.createDirectories(sourceCryptedPath.getParent());
		boolean temp = false;
		if (targetFile.equals(sourceCryptedPath)) {
			sourceCryptedPath = sourceCryptedPath.getParent().resolve(sourceCryptedPath.getFileName()+".temp");
			temp = true;
		}
		// Removes any existing output, including a .temp left from an earlier run, before the
		// decrypted data is written.
		if (Files.exists(sourceCryptedPath)) Files.delete(sourceCryptedPath);
		OutputStream os = null;
		InputStream is = null;
		try {
			os = new CipherOutputStream(Files.newOutputStream(sourceCryptedPath), createAesDecryptCipher(keyInBytes));
			is = Files.newInputStream(targetFile);

			StreamUtils.copy(is, os);
			os.close();
		} finally {
			StreamUtils.closeQuietly(is);
			StreamUtils.closeQuietly(os);
		}

		if (temp) {
			Files.delete(targetFile);
			Files.move(sourceCryptedPath, targetFile);
		}
	}
	
	
	public static final String DEFAULT_PASSWORD = "CHANGE_ME";

	public static String aes128HexKeyFromString(String secret) throws UnsupportedEncodingException, InvalidKeyException {
		byte[] key = get128BitsKey(secret);
		return bytesToHex(key);
	}

	private static byte[] get128BitsKey(@Nullable String secret) throws InvalidKeyException {
		// Null or blank secrets are rejected, and trimming means " abc " and "abc" yield the same
		// key.
		if (secret == null || secret.trim().isEmpty())
			throw new InvalidKeyException("invalid key size or null key");
		
		try {
			return md5Digest(secret.trim());
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
			// Encoding and algorithm failures are rewrapped, so callers see only
			// InvalidKeyException.
			throw new InvalidKeyException(e);
		}
		
	}
	private static byte[] md5Digest(String plaintext) throws UnsupportedEncodingException, NoSuchAlgorithmException {

		MessageDigest m = MessageDigest.getInstance("MD5");
		m.reset();
		m.update(plaintext.getBytes("UTF-8"));
		// MD5 always produces 16 bytes, so the result is an AES-128 key whatever the secret's
		// length.
		return m.digest();
	}
	
	public static byte[] aes128BitsKeyFromString(String key) throws UnsupportedEncodingException, InvalidKeyException {
		return get128BitsKey(key);
	}

	public static byte[] aesEncrypt(final byte[] src, final byte[] secret)  throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException{ 
		final Cipher cipher = createAesEncryptCipher(secret);
		return cipher.doFinal(src);
	}
	public static byte[] aesDecrypt(final byte[] src, final byte[] secret) throws InvalidKeyException, GeneralSecurityException, NoSuchPaddingException{ 
		final Cipher cipher = createAesDecryptCipher(secret);
		// doFinal throws a GeneralSecurityException subtype when the key or the data does not
		// match what was used to encrypt.
		return cipher.doFinal(src);
	}

	public static byte[] sha256(byte[] fileBytes) throws NoSuchAlgorithmException {
		final MessageDigest m = MessageDigest.getInstance("SHA-256");
		m.reset();
		m.update(fileBytes);
		// Returns the 32-byte SHA-256 digest of an array held entirely in memory.
		return m.digest();
	}

}

package it.renvalor.transferclient.properties;

import it.renvalor.transferclient.compat.Collectors;
import it.renvalor.transferclient.compat.StreamSupport;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.utils.Crypto;
import it.renvalor.transferclient.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class Properties {
	private static final Logger log = Logger.getLogger(Properties.class.getName());

	/**
	 * Null when the resource is missing or unreadable; putVolatile and putAllVolatile create it on
	 * demand.
	 */
	private java.util.Properties systemProps;
	/**
	 * Never null after construction, because copyUserProperties always returns a new object;
	 * putAll and hasProperty rely on that.
	 */
	private java.util.Properties userProps;

	/**
	 * Source of the AES key for flagged values; values stored under a different string no longer
	 * decrypt to the same bytes.
	 */
	private String default_secret = "fefsjie\"£AADF";

	public Properties() {
		this(null);
	}

	
	public Properties(java.util.Properties properties) {
		log.finest("loading properties");
		this.loadProperties(properties);
	}

	/**
	 * Boolean.valueOf never throws and is true only for "true" in any case, so "yes" or "1" read
	 * as false rather than as the default.
	 */
	public Boolean getBooleanProperty(Property key, boolean defaultValue) {
		try {String v = getProperty(key); return v == null ? defaultValue : Boolean.valueOf(v);}catch (Throwable e) {return defaultValue;}
	}
	/**
	 * A missing key passes null to parseInt, which throws, so both missing and non-numeric values
	 * such as "12a" yield defaultValue.
	 */
	public int getIntProperty(Property key,int defaultValue) {
		try {
			return Integer.parseInt(getProperty(key));
		} catch (Throwable e) {
			return defaultValue;
		}
	}
	public long getLongProperty(Property key,long defaultValue) {
		try {
			return Long.parseLong(getProperty(key));
		} catch (Throwable e) {
			return defaultValue;
		}
	}


	public Set<String> getSetProperty(Property key, Set<String> defaultValue) {
		String stringValue = getProperty(key);
		if(stringValue==null) return defaultValue;
		// Entries are split on ";" and blank ones dropped but not trimmed, so "a; ;b;a" gives
		// {"a", "b"} while "a; b" gives {"a", " b"}.
		return StreamSupport.stream(stringValue.split(";")).filter(s->!s.trim().isEmpty()).collect(Collectors.toSet());
	}
	public Collection<String> getListProperty(Property key, Collection<String> defaultValue) {
		String stringValue = getProperty(key);
		if(stringValue==null) return defaultValue;
		return StreamSupport.stream(stringValue.split(";")).filter(s->!s.trim().isEmpty()).collect(Collectors.toSet());
	}

	@Nullable
	public String getProperty(Property key) {
		return getProperty(key, null);
	}

	public String getProperty(Property key, @Nullable String defaultValue) {
		if (key.isObfuscated()) {
			byte[] b = getObfuscatedProperty(key.toString(), defaultValue == null ? null : defaultValue.getBytes(Charset.forName("UTF-8")));
			if(b==null) return null;
			return new String(b, Charset.forName("UTF-8"));
		} else {
			return getProperty(key.toString(), defaultValue);
		}
	}

	/**
	 * The consumer runs only when the key resolves to a value; any exception, including one thrown
	 * by the consumer itself, is swallowed.
	 */
	public void ifBooleanProperty(Property key,Consumer<Boolean> consumer) {
		String property = getProperty(key);
		if(property!=null) {
			try {
				consumer.accept(Boolean.valueOf(property));
			} catch (Throwable e) {
				// do nothing
			}
		}
	}
	/**
	 * As in ifBooleanProperty, but a value that parseInt rejects simply skips the consumer.
	 */
	public void ifIntProperty(Property key,Consumer<Integer> consumer) {
		String property = getProperty(key);
		if(property!=null) {
			try {
				consumer.accept(Integer.parseInt(property));
			} catch (Throwable e) {
				// do nothing
			}
		}
	}

	public void ifProperty(Property key,Consumer<String> consumer) {
		String property = getProperty(key);
		if(property!=null) {
			consumer.accept(property);
		}
	}
	
	/**
	 * Flagged values are logged as their stored hex text, not decrypted.
	 */
	public void printProperties() {
		log.info("Printing user properties: ");
		for (Map.Entry<Object, Object> entry : userProps.entrySet()) {
			log.info(entry.getKey() + " -> " + entry.getValue());
		}
		log.info("Printing system properties: ");
		if (systemProps != null) {
			for (Map.Entry<Object, Object> entry : systemProps.entrySet()) {
				log.info(entry.getKey() + " -> " + entry.getValue());
			}
		}
		log.info("Properties end.");
	}

	/**
	 * Joined with ";" so the set and list getters split it back, e.g. [a, b] is stored as "a;b".
	 */
	public void putUserProperty(Property key, Collection<String> values) {
		 this.putUserProperty(key,String.join(";", values));
	}
	public void putUserProperty(Property key, String value) {
		if (key.isObfuscated()) {
			putUserObfuscatedProperty(key.toString(), value);
		} else {
			putUserProperty(key.toString(), value);
		}
	}

	public Object removeUserProperty(Property key) {
		return removeUserProperty(key.toString());
	}

	/**
	 * Only the user layer is written, so system and volatile values never reach the file; an
	 * IOException is logged, not thrown.
	 */
	public void saveUserProperties(Path userPropsFile) {
		log.finest("saving properties to file: " + userPropsFile);
		try {
			Files.createDirectories(userPropsFile.getParent());
			try (OutputStream out = Files.newOutputStream(userPropsFile);) {
				userProps.store(out, "");
			}
		} catch (IOException e) {
			log.log(Level.SEVERE, "properties write error", e);
		}
	}

	/**
	 * Inverse of encryptProperty: hex text to bytes, then AES decryption with the same derived
	 * key.
	 */
	private byte[] decryptProperty(String property) throws InvalidKeyException, UnsupportedEncodingException,NoSuchPaddingException, GeneralSecurityException {
		return Crypto.aesDecrypt(Crypto.bytesFromHex(property), Crypto.aes128BitsKeyFromString(default_secret));
	}


	private String encryptProperty(String value) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		return Crypto.bytesToHex(Crypto.aesEncrypt(value.getBytes("UTF-8"), Crypto.aes128BitsKeyFromString(default_secret)));
	}

	/**
	 * Returns the decrypted bytes, or defaultValue when the lookup yields null or decryption
	 * throws; a failure is logged.
	 */
	private byte[] getObfuscatedProperty(String key, @Nullable byte [] defaultValue) {
		String p = getProperty(key,defaultValue==null?null:new String(defaultValue,Charset.forName("UTF-8")));
		if (p==null) return defaultValue;
		try {
			return decryptProperty(p);
		} catch (UnsupportedEncodingException | GeneralSecurityException e) {
			log.log(Level.SEVERE, "could not decript property " + key, e);
			return defaultValue;
		}
	}

	/**
	 * The user layer wins even over a non-null default: with user "a"="1" and system "a"="2" the
	 * result is "1", and with neither it is defaultValue.
	 */
	private String getProperty(String key, @Nullable String defaultValue) {
		String p = null;
		if (userProps != null) {
			p = userProps.getProperty(key, null);
		}
		if (p==null && systemProps != null) {
			return systemProps.getProperty(key, defaultValue);
		} else {
			return p == null ? defaultValue : p;
		}
	}

	private void loadProperties(java.util.Properties userPropsArg) {
		this.systemProps = loadSystemProperties();
		this.userProps = copyUserProperties(userPropsArg);
	}

	/**
	 * Every failure ends in null rather than an exception, and the stream is closed in all cases;
	 * only the missing-resource case is logged.
	 */
	@Nullable
	private java.util.Properties loadSystemProperties() {
		java.util.Properties p;
		InputStream in = null;
		try {
			in = this.getClass().getResourceAsStream("/resources/properties");
			if(in==null) {
				log.severe("properties read error");
				return null;
			}
			p = new java.util.Properties();
			p.load(in);
			
		} catch (IOException e) {
			return null;
		} finally {
			StreamUtils.closeQuietly(in);
		}
		return p;
	}

	@Nullable
	private java.util.Properties copyUserProperties(@NonNull java.util.Properties userPropsArg) {
		java.util.Properties props = new java.util.Properties();
		if (userPropsArg != null) {
			props.putAll(userPropsArg);
		}
		return props;
	}

	/**
	 * If encryption throws, the error is logged and the user layer keeps its previous value for
	 * the key.
	 */
	private void putUserObfuscatedProperty(String key, String value) {
		if (value == null) {
			putUserProperty(key, value);
		} else {
			try {
				String obfuscated = encryptProperty(value);
				putUserProperty(key, obfuscated);
			} catch (GeneralSecurityException | UnsupportedEncodingException e) {
				log.log(Level.SEVERE, "could not encrypt property " + key, e);
			}
		}

	}

	private void putUserProperty(String key, String value) {
		if (userProps == null) {
			userProps = new java.util.Properties();
		}
		userProps.setProperty(key, value);
	}

	private Object removeUserProperty(String key) {
		if (userProps != null) {
			return userProps.remove(key);
		} else {
			return null;
		}
	}
	
	/**
	 * Runs the consumer only when getBytesProperty yields non-null bytes, which are decrypted for
	 * flagged keys.
	 */
	public void ifBytesProperty(Property key,Consumer<byte []> consumer) {
		byte [] property = getBytesProperty(key);
		if(property!=null) {
			consumer.accept(property);
		}
	}

	public byte[] getBytesProperty(Property key) {
		return getBytesProperty(key,null);
	}

	public byte[] getBytesProperty(Property key, byte[] defaultValue) {
		if (key.isObfuscated()) {
			return getObfuscatedProperty(key.toString(), defaultValue);
		} else {
			String p = getProperty(key.toString(), defaultValue==null?null:new String(defaultValue,Charset.forName("UTF-8")));
			return p == null ? null : p.getBytes(Charset.forName("UTF-8"));
		}
	}

	public void putUserProperty(Property property, int intValue) {
		this.putUserProperty(property, ""+intValue);
	}

	/**
	 * hasProperty checks only whether the raw key is present in either layer, so no default is
	 * consulted here.
	 */
	@NonNull
	public String getPropertyOrThrow(Property property) throws MissingPropertyException {
		if(this.hasProperty(property)) {
			return this.getProperty(property);
		}
		throw new MissingPropertyException(property.toString());
	}
	
	private boolean hasProperty(Property property) {
		return this.userProps.containsKey(property.toString())||(this.systemProps != null && this.systemProps.containsKey(property.toString()));
	}


	public void putAll(java.util.Properties propertiesToPut) {
		this.userProps.putAll(propertiesToPut);
	}
	
	/**
	 * Volatile values share the system layer: they are seen only when the user layer lacks the
	 * key, and they are never saved.
	 */
	public void putAllVolatile(java.util.Properties propertiesToPut) {
		if(this.systemProps==null)this.systemProps=new java.util.Properties();
		this.systemProps.putAll(propertiesToPut);
	}

	public void putVolatile(Property property, String value) {
		if(this.systemProps==null)this.systemProps=new java.util.Properties();
		this.systemProps.put(property.toString(),value);
	}


}

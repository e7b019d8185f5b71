/*
 * Holds an HmacSHA1 key for one-time passwords and delegates every SecretKey method to it. Keys
 * are either generated by create or rebuilt from raw bytes or from Base64 text. encodeAsString
 * exports the bytes as Base32. Java serialization is refused in both directions, so the key cannot
 * travel through object streams.
 */
package se.pelrabex.security.api.keys;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.DestroyFailedException;

import org.apache.commons.codec.binary.Base32;

import se.pelrabex.security.api.JWTException;

/**
 * A symmetric HMAC key used for one-time passwords. 
 */
@SuppressWarnings("serial")
public final class OneTimePasswordKey implements SecretKey {
	/** Algorithm identifier for {@link SecretKey} objects. */
	private static final String ALGORITHM = "HmacSHA1";
	/** The HMAC key. */
	private final SecretKey key;
	
	/**
	 * Generate a new symmetric key for use with an HMAC.
	 * @return A symmetric key for an HMAC.
	 */
	public static OneTimePasswordKey create() throws JWTException {			 
		try {
			// The key length is the provider's default for HmacSHA1.
			SecretKey key = KeyGenerator.getInstance(ALGORITHM).generateKey();
			
			return new OneTimePasswordKey(key);			
		} catch (NoSuchAlgorithmException ex) {
			throw new JWTException(ex);
		}
	}
	
	public static OneTimePasswordKey from(byte[] rawKey) {
		// SecretKeySpec rejects a null or empty array with IllegalArgumentException.
		SecretKey key = new SecretKeySpec(rawKey, ALGORITHM);
		return new OneTimePasswordKey(key);
	}
	
	public static OneTimePasswordKey from(String byte64EncodedKey) {
		// Malformed Base64 makes the decoder throw IllegalArgumentException before any key is
		// built.
		return from(Base64.getDecoder().decode(byte64EncodedKey));
	}
	
	public String encodeAsString() {
		// The output is Base32, while from(String) decodes Base64, so this string cannot be fed
		// back into that method.
		return new Base32().encodeAsString(key.getEncoded());
	}
	
	private OneTimePasswordKey(SecretKey key) {
		this.key = key;
	}
	
	/**
	 * Only the exact names compared below count; any other name, including a differently cased
	 * HmacSHA1, gives false, and a null algorithm name throws NullPointerException at the second
	 * comparison.
	 */
	public static boolean isOneTimePasswordKey(SecretKey key) {
		// OID of HmacSHA1
		if ("1.2.840.113549.2.7".equals(key.getAlgorithm())) {
			return true;
		}
		return key.getAlgorithm().equals(ALGORITHM);
	}
	
	@Override
	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return key.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		return key.getEncoded();
	}

	@Override
	public void destroy() throws DestroyFailedException {
		// Whether destruction succeeds or throws depends entirely on the wrapped key.
		key.destroy();		
	}

	@Override
	public boolean isDestroyed() {
		return key.isDestroyed();
	}
	
	/**
	 * Throwing from both hooks stops the wrapped key's bytes from being read into or written from
	 * an object stream.
	 */
	private void readObject(ObjectInputStream in) throws IOException {
		throw new NotSerializableException("se.pelrabex.security.api.keys.OneTimePasswordKey"); 
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		throw new NotSerializableException("se.pelrabex.security.api.keys.OneTimePasswordKey");
	}
}

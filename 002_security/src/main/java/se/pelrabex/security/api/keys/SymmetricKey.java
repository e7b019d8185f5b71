package se.pelrabex.security.api.keys;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWSAlgorithm;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.DestroyFailedException;

import se.pelrabex.security.api.JWTException;

/**
 * A symmetric key used for signing and verification. This can be used to verify
 * and sign JWT:s and to encrypt the JWS:es before sending to a recipient.
 */
@SuppressWarnings("serial")
public final class SymmetricKey implements SecretKey {
	/** Algorithm identifier for {@link SecretKey} objects. */
	private static final String ALGORITHM = "HmacSHA512";
	/** OID of HmacSHA512. */
	private static final String ALGORITHM_OID = "1.2.840.113549.2.11";
	/** The HMAC key. */
	private final SecretKey key;
	
	/**
	 * Generate a new symmetric key for use with an HMAC.
	 * @return A symmetric key for an HMAC.
	 */
	public static SymmetricKey create() throws JWTException {			 
		try {
			// KeyGenerator picks the provider's default length for HmacSHA512 keys.
			SecretKey key = KeyGenerator.getInstance(ALGORITHM).generateKey();
			
			return new SymmetricKey(key);			
		} catch (NoSuchAlgorithmException ex) {
			throw new JWTException(ex);
		}
	}
	
	/**
	 * Reconstruct a symmetric key from the bytes used to generate it.
	 * @param data The bytes from which to reconstruct the key.
	 * @return A symmetric key.
	 */
	public static SymmetricKey fromBytes(byte[] data) {
		// A spec built with HmacSHA512 always passes the type check in from(). Null or empty data
		// throws IllegalArgumentException.
		return from(new SecretKeySpec(data, ALGORITHM));
	}
	
	/**
	 * Cast a symmetric key into the correct type. The key can be obtained by 
	 * another means and be of the same type.
	 * @param key The key from which to reconstruct the key.
	 * @return A symmetric key.
	 * @throws IllegalArgumentException If the supplied key is not a SymmetricKey
	 * of another type.
	 */
	public static SymmetricKey from(SecretKey key) {
		if (!isSymmetricKey(key)) {
			throw new IllegalArgumentException("Key not an " + ALGORITHM + " key");
		}
		SecretKey delegate = key;
		// A key reported under the OID is rebuilt from its bytes, so getAlgorithm() on the wrapper
		// reads HmacSHA512.
		if (key.getAlgorithm().equals(ALGORITHM_OID)) {
			delegate = new SecretKeySpec(key.getEncoded(), ALGORITHM);
		}
		return new SymmetricKey(delegate);
	}
	
	/**
	 * Check whether a supplied secret key is of a {@link SymmetricKey} type.
	 * @param key The key to verify.
	 * @return {@code True} if the key is of the same type. {@code False} 
	 * otherwise.
	 */
	public static boolean isSymmetricKey(SecretKey key) {
		// Accepts either the JCA name or the OID. A null algorithm throws NullPointerException.
		if (ALGORITHM_OID.equals(key.getAlgorithm())) {
			return true;
		}
		return key.getAlgorithm().equals(ALGORITHM);
	}
	
	/** 
	 * Get the JWS algorithm used for signing and verification. 
	 * @return The algorithm, HS512.
	 */
	public static JWSAlgorithm signingAlgorithm() {
		return JWSAlgorithm.HS512;
	}
	
	private SymmetricKey(SecretKey key) {
		this.key = key;
	}
	
	/**
	 * Get the JWS algorithm used for signing and verification. 
	 * @return The algorithm, HS512.
	 */
	public JWSAlgorithm jwsAlgorithm() {
		return signingAlgorithm();
	}
	
	/**
	 * Get a suitable encryption method for use with this key. Currently returns
	 * {@link EncryptionMethod#A256CBC_HS512}.
	 * @return The encryption method.
	 */
	public EncryptionMethod encryptionMethod() {
		// In JOSE this method takes a 64-byte key: the first 32 bytes key the HMAC-SHA-512 tag,
		// and the last 32 key AES-256.
		return EncryptionMethod.A256CBC_HS512;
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
		key.destroy();		
	}

	@Override
	public boolean isDestroyed() {
		return key.isDestroyed();
	}
	
	/**
	 * Both serialization directions throw, so the key material never passes through Java
	 * serialization.
	 */
	private void readObject(ObjectInputStream in) throws IOException {
		throw new NotSerializableException("se.pelrabex.security.api.keys.SymmetricKey"); 
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		throw new NotSerializableException("se.pelrabex.security.api.keys.SymmetricKey");
	}
}

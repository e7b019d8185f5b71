/*
 * A pass-through SymmetricSecretKey whose encrypt and decrypt methods return their argument
 * unchanged, for both strings and byte arrays. It reports the PLAIN cipher name from
 * SymmetricKeyFactory as its algorithm, holds no key material, and ignores destroy, so it stays
 * usable afterwards.
 */
package se.pelrabex.security.api.encryption;

import java.security.NoSuchAlgorithmException;

import javax.security.auth.DestroyFailedException;

@SuppressWarnings("serial")
class PlainTextSecretKey implements SymmetricSecretKey {
	/**
	 * Instances come only from create, which takes no input.
	 */
	private PlainTextSecretKey() {}

	public static PlainTextSecretKey create() throws NoSuchAlgorithmException {
		return new PlainTextSecretKey();
	}
	
	@Override
	public String encrypt(String plainText) {
		return plainText;
	}
	
	@Override
	public byte[] encrypt(byte[] data) {
		return data;
	}
	
	@Override
	public String decrypt(String cipherText) {
		return cipherText;
	}
	
	@Override
	public byte[] decrypt(byte[] encryptedData) {
		return encryptedData;
	}	
	
	@Override
	public String getAlgorithmName() {
		return SymmetricKeyFactory.Cipher.PLAIN.name(); 
	}
	
	/** (non-Javadoc)
	 * @see javax.crypto.SecretKey#getAlgorithm() */
	@Override
	public String getAlgorithm() {
		return getAlgorithmName();
	}

	/** (non-Javadoc)
	 * @see javax.crypto.SecretKey#getFormat() */
	@Override
	public String getFormat() {
		// Per the SecretKey contract, a null format means the key offers no encoding.
		return null;
	}

	/** (non-Javadoc)
	 * @see javax.crypto.SecretKey#getEncoded() */
	@Override
	public byte[] getEncoded() {
		// A zero-length array rather than null, since there are no key bytes.
		return new byte[0];
	}

	/** (non-Javadoc)
	 * @see javax.security.auth.Destroyable#destroy() */
	@Override
	public void destroy() throws DestroyFailedException {
		// No Op
	}

	/** (non-Javadoc)
	 * @see javax.security.auth.Destroyable#isDestroyed() */
	@Override
	public boolean isDestroyed() {
		// Stays false after destroy, which changes nothing.
		return false;
	}

}

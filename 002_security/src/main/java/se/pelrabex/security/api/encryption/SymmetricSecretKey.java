/*
 * A SecretKey that encrypts and decrypts strings and byte arrays itself and names its algorithm.
 */
package se.pelrabex.security.api.encryption;

import javax.crypto.SecretKey;

public interface SymmetricSecretKey extends SecretKey {
	String getAlgorithmName();

	String encrypt(String plainText);
	byte[] encrypt(byte[] data);

	String decrypt(String cipherText);
	byte[] decrypt(byte[] encryptedData);
}

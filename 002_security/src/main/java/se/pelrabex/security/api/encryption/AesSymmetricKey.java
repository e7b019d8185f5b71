package se.pelrabex.security.api.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.DestroyFailedException;

/**
 * AES-GCM key. Each encryption draws a fresh 12-byte IV, which is put in front of the cipher text;
 * strings are encrypted as UTF-8 and the result is Base64 text.
 */
@SuppressWarnings("serial")
class AesSymmetricKey implements SymmetricSecretKey {
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKey key;

	private AesSymmetricKey(SecretKey key) {
		this.key = key;
	}

	public static AesSymmetricKey create() throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256);
		return new AesSymmetricKey(generator.generateKey());
	}

	/**
	 * Throws IllegalArgumentException for null or empty bytes; a length other than 16, 24 or 32
	 * bytes fails at the first encryption.
	 */
	public static AesSymmetricKey from(byte[] keyBytes) {
		return new AesSymmetricKey(new SecretKeySpec(keyBytes, "AES"));
	}

	@Override
	public String encrypt(String plainText) {
		return Base64.getEncoder().encodeToString(encrypt(plainText.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public byte[] encrypt(byte[] data) {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(data);
			return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public String decrypt(String cipherText) {
		return new String(decrypt(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
	}

	/**
	 * Throws IllegalStateException when the data was not made with this key or has been altered.
	 */
	@Override
	public byte[] decrypt(byte[] encryptedData) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, encryptedData, 0, IV_LENGTH));
			return cipher.doFinal(encryptedData, IV_LENGTH, encryptedData.length - IV_LENGTH);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public String getAlgorithmName() {
		return SymmetricKeyFactory.Cipher.AES.name();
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
}

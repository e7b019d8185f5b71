/*
 * Wraps an RSA key pair for RS512 JWS signing. The private constructor checks that both halves are
 * RSA keys with at least a 4096-bit modulus. Both create and from pass through those checks, so
 * the RSA casts in the accessors succeed.
 */
package se.pelrabex.security.api.keys;

import com.nimbusds.jose.JWSAlgorithm;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import se.pelrabex.security.api.JWTException;

public final class AsymmetricKey {
	private static final JWSAlgorithm ALGORITHM = JWSAlgorithm.RS512;
	private static final int KEY_SIZE = 4096;
	
	private final KeyPair keyPair;
	
	/**
	 * Generate a new asymmetric RSA key. The keys generated have a minimum size 
	 * of 4096 bit.
	 * @return An asymmetric key.
	 */
	public static AsymmetricKey create() throws JWTException {			 
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			// Asks for 4096 bits, the constructor's minimum.
			keyGen.initialize(KEY_SIZE);
			KeyPair kp = keyGen.generateKeyPair();

			return new AsymmetricKey(kp);			
		} catch (NoSuchAlgorithmException ex) {
			// A missing RSA provider surfaces as JWTException instead of the checked JCA
			// exception.
			throw new JWTException(ex);
		}
	}

	private AsymmetricKey(KeyPair keyPair) {
		// A null half fails instanceof and so raises IllegalArgumentException.
		if (!(keyPair.getPrivate() instanceof RSAPrivateKey) || !(keyPair.getPublic() instanceof RSAPublicKey)) {
			throw new IllegalArgumentException("Key pair must be RSA key pair");
		}
		// Each half is checked on its own, so a pair with one short key is still rejected; a
		// 2048-bit modulus gives bitLength 2048 < 4096 and fails.
		if (((RSAPublicKey)keyPair.getPublic()).getModulus().bitLength() < KEY_SIZE) {
			throw new IllegalArgumentException("Key too small");
		}
		if (((RSAPrivateKey)keyPair.getPrivate()).getModulus().bitLength() < KEY_SIZE) {
			throw new IllegalArgumentException("Key too small");
		}
		this.keyPair = keyPair;
	}
	
	public static AsymmetricKey from(PrivateKey privateKey, PublicKey publicKey) {
		// KeyPair takes the public key first, the reverse of this method's parameter order.
		return new AsymmetricKey(new KeyPair(publicKey, privateKey));
	}
	
	public KeyPair getKeyPair() {
		return keyPair;
	}
	
	public RSAPublicKey publicKey() {
		return (RSAPublicKey)keyPair.getPublic();
	}
	
	public RSAPrivateKey privateKey() {
		return (RSAPrivateKey)keyPair.getPrivate();
	}
	
	public JWSAlgorithm jwsAlgorithm() {
		return ALGORITHM;
	}
}

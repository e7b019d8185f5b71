/*
 * Checks the key wrappers. SymmetricKey is HmacSHA512, accepts one alternative algorithm name,
 * refuses AES and cannot be serialised. AsymmetricKey accepts only RSA pairs larger than 2048 bits
 * and creates 4096-bit pairs itself.
 */
package se.pelrabex.security.api.keys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.security.KeyPairGenerator;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class KeysTest {

    @Test
    void symmetricKeysAreHmacSha512() {
        SymmetricKey key = SymmetricKey.create();
        assertEquals("HmacSHA512", key.getAlgorithm());
        // A key spec under this other algorithm name is accepted and reported as HmacSHA512.
        assertEquals("HmacSHA512", SymmetricKey.from(new SecretKeySpec(key.getEncoded(), "1.2.840.113549.2.11")).getAlgorithm());
        assertThrows(IllegalArgumentException.class, () -> SymmetricKey.from(new SecretKeySpec(key.getEncoded(), "AES")));
        // Java serialisation of a key is refused.
        assertThrows(NotSerializableException.class, () -> new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(key));
    }

    @Test
    void asymmetricKeysMustBeLargeRsaPairs() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        var small = generator.generateKeyPair();
        // A 2048-bit RSA pair is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AsymmetricKey.from(small.getPrivate(), small.getPublic()));
        AsymmetricKey key = AsymmetricKey.create();
        assertEquals(4096, key.publicKey().getModulus().bitLength());
        // Rebuilding from a created pair's own halves is accepted.
        assertTrue(AsymmetricKey.from(key.privateKey(), key.publicKey()).getKeyPair() != null);
    }
}

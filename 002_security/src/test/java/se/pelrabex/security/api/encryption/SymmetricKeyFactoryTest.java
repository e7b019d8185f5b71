/*
 * Checks the symmetric keys made by SymmetricKeyFactory. An AES key encrypts and decrypts strings
 * and bytes, and the same key loaded back from a KeyVault, by name or by version, decrypts what
 * the original encrypted. A PLAIN key passes text through unchanged and never reads the vault.
 */
package se.pelrabex.security.api.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.util.Base64;

import org.junit.jupiter.api.Test;

import se.pelrabex.security.api.keys.KeyVault;

class SymmetricKeyFactoryTest {

    @Test
    void aesKeysRoundTripAndReadTheVault() throws Exception {
        SymmetricSecretKey created = SymmetricKeyFactory.createSymmetricKey("AES");
        String cipherText = created.encrypt("text");
        // Encrypting the same text twice gives different ciphertexts, so a test cannot compare
        // ciphertexts for equality.
        assertNotEquals(cipherText, created.encrypt("text"));
        assertEquals("text", created.decrypt(cipherText));
        assertArrayEquals(new byte[] {1, 2, 3}, created.decrypt(created.encrypt(new byte[] {1, 2, 3})));

        KeyVault vault = mock(KeyVault.class);
        // The vault is expected to hold the key as Base64 of its encoded bytes.
        String stored = Base64.getEncoder().encodeToString(created.getEncoded());
        when(vault.getSecret("k")).thenReturn(stored);
        when(vault.getSecretWithVersion("k", "v1")).thenReturn(stored);
        assertEquals("text", SymmetricKeyFactory.createSymmetricKey("AES", vault, "k").decrypt(cipherText));
        // Lookups by name and by name plus version both give a key that decrypts the earlier
        // ciphertext.
        assertEquals("text", SymmetricKeyFactory.createSymmetricKey("AES", vault, "k", "v1").decrypt(cipherText));
        assertEquals("AES", created.getAlgorithmName());

        // A freshly created key cannot decrypt another key's ciphertext, and the failure is an
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> SymmetricKeyFactory.createSymmetricKey("AES").decrypt(cipherText));
    }

    @Test
    void plainKeysNeverTouchTheVault() throws Exception {
        KeyVault vault = mock(KeyVault.class);
        SymmetricSecretKey plain = SymmetricKeyFactory.createSymmetricKey("PLAIN", vault, "k");
        // A PLAIN key returns the text unchanged.
        assertEquals("text", plain.encrypt("text"));
        assertEquals("PLAIN", plain.getAlgorithmName());
        // A PLAIN key is made without reading the vault at all.
        verifyNoInteractions(vault);
        // Algorithm names are case sensitive: "aes" is refused.
        assertThrows(IllegalArgumentException.class, () -> SymmetricKeyFactory.createSymmetricKey("aes"));
    }
}

/*
 * Builds a symmetric secret key picked by cipher name: an AES key is either newly generated or
 * decoded from a base64 secret read from the key vault by name, optionally at a given version. A
 * PLAIN key is always newly created, and any vault arguments are ignored.
 */
package se.pelrabex.security.api.encryption;

import java.security.NoSuchAlgorithmException;

import se.pelrabex.security.api.keys.KeyVault;

public class SymmetricKeyFactory {

  enum Cipher {
    AES, PLAIN;
  }

  public static SymmetricSecretKey createSymmetricKey(String encryptionAlgorithm) throws NoSuchAlgorithmException {
    // Enum valueOf is case-sensitive, so "aes" throws IllegalArgumentException, and a null name
    // throws NullPointerException.
    final Cipher cipher = Cipher.valueOf(encryptionAlgorithm);
    switch (cipher) {
      case AES:
        return AesSymmetricKey.create();
      case PLAIN:
        return PlainTextSecretKey.create();
      // Not reachable while Cipher has only these two constants; a new constant without its own
      // case ends here.
      default:
        throw new IllegalStateException();

    }
  }

  public static SymmetricSecretKey createSymmetricKey(String encryptionAlgorithm, KeyVault keyVault, String keyName) throws NoSuchAlgorithmException {
    final Cipher cipher = Cipher.valueOf(encryptionAlgorithm);
    switch (cipher) {
      case AES:
        return AesSymmetricKey.from(CryptoUtils.base64Decode(keyVault.getSecret(keyName)));
      case PLAIN:
        // The vault and key name are not read for plain-text keys.
        return PlainTextSecretKey.create();
      default:
        throw new IllegalStateException();

    }
  }

  public static SymmetricSecretKey createSymmetricKey(String encryptionAlgorithm, KeyVault keyVault, String keyName, String versionId) throws NoSuchAlgorithmException {
    final Cipher cipher = Cipher.valueOf(encryptionAlgorithm);
    switch (cipher) {
      case AES:
        return AesSymmetricKey.from(CryptoUtils.base64Decode(keyVault.getSecretWithVersion(keyName, versionId)));
      case PLAIN:
        return PlainTextSecretKey.create();
      default:
        throw new IllegalStateException();

    }
  }
}

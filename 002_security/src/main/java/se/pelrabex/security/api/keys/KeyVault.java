/*
 * Declares a store for named symmetric keys, asymmetric keys and string secrets, each saved as
 * active or inactive, plus per-person two-factor one-time-password setup. The result enums set the
 * 2FA order: register2FA first, then activate2FA with a code, then verify2FA.
 */
package se.pelrabex.security.api.keys;

import java.util.List;
import java.util.UUID;

public interface KeyVault {

    /**
     * Unchecked, so callers need not declare it; it wraps the underlying cause.
     */
    final class KeyVaultException extends RuntimeException {
        public KeyVaultException(String message,Throwable throwable) {
            super(message,throwable);
        }
    }

    /**
     * The message is just the clashing key name.
     */
    final class KeyAlreadyExistsException extends RuntimeException {
        public KeyAlreadyExistsException(String keyName) {
            super(keyName);
        }
    }

    List<SecretVersion>   getActiveSecretVersions(String keyName);
    List<SymmetricKey>    getActiveSymmetricKeys(String keyName);

    SymmetricKey  getSymmetricKey(String keyName);
    void          storeKey(SymmetricKey symmetricKey,String keyName,boolean isActive);


    String  getKeyVersion(String keyName);


    void    storeSecret(String secretName,String secretValue,boolean isActive);
    String  getSecret(String secretName);
    /**
     * The versionId can come from a SecretVersion listed by getActiveSecretVersions.
     */
    String  getSecretWithVersion(String secretName,String versionId);

    AsymmetricKey     getAsymmetricKey(String keyName);
    void              storeKey(AsymmetricKey asymmetricKey,String keyName,boolean isActive);
    void              deleteSymmetricKey(String keyName);
    void              deleteAsymmetricKey(String keyName);

    OneTimePasswordKey  register2FA(UUID personId);

    enum ActivationResult {
        NOT_REGISTERED,ALREADY_ACTIVATED,SUCCESSFUL,FAILED
    }
    ActivationResult    activate2FA(UUID id,String key,int otpCode);

    enum VerificationResult {
        SUCCESSFUL,UNSUCCESSFUL,NOT_ACTIVATED
    }
    /**
     * NOT_ACTIVATED marks a person not yet through activate2FA, kept apart from an UNSUCCESSFUL
     * check.
     */
    VerificationResult    verify2FA(UUID personId,String sessionId,int otpCode);

    void unregister2FA(UUID id);
}

/*
 * Wraps another KeyVault and keeps the symmetric keys, asymmetric keys and secrets fetched by name
 * in three concurrent maps. A get fills its map from the wrapped vault on the first request for a
 * name. Store and delete calls go to the wrapped vault first and then drop the entry of that name.
 * Versioned lookups, active-key lists and the 2FA calls always go straight to the wrapped vault.
 */
package se.pelrabex.security.server.keyvault;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import se.pelrabex.security.api.keys.AsymmetricKey;
import se.pelrabex.security.api.keys.KeyVault;
import se.pelrabex.security.api.keys.OneTimePasswordKey;
import se.pelrabex.security.api.keys.SecretVersion;
import se.pelrabex.security.api.keys.SymmetricKey;

/**
 * A KeyVault that keeps the symmetric keys, asymmetric keys and secrets it has fetched from the
 * wrapped vault, and passes everything else through. A store or delete through this vault drops
 * the cached entry of that name; a rotation elsewhere is dropped through the invalidate methods,
 * so the next get fetches the entry again.
 */
public class CachedKeyVault implements KeyVault {

    /**
     * Every read that is not cached, and every write, goes to this vault.
     */
    private final KeyVault keyVault;
    /**
     * ConcurrentHashMap.computeIfAbsent runs at most one fetch at a time for a name, and other
     * gets for that name wait for it. It does not store a null result, so a name the wrapped vault
     * cannot supply is asked for again on the next get.
     */
    private final Map<String, SymmetricKey> symmetricKeys = new ConcurrentHashMap<>();
    private final Map<String, AsymmetricKey> asymmetricKeys = new ConcurrentHashMap<>();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();

    public CachedKeyVault(KeyVault keyVault) {
        this.keyVault = keyVault;
    }

    /**
     * Removing a name that is not cached does nothing. The next getSymmetricKey for the name
     * fetches from the wrapped vault.
     */
    public void invalidateSymmetricKey(String keyName) {
        symmetricKeys.remove(keyName);
    }

    public void invalidateAsymmetricKey(String keyName) {
        asymmetricKeys.remove(keyName);
    }

    public void invalidateSecret(String secretName) {
        secrets.remove(secretName);
    }

    @Override
    public SymmetricKey getSymmetricKey(String keyName) {
        // Only the first get for a name reaches the wrapped vault. Later gets return the same
        // cached object until the name is invalidated.
        return symmetricKeys.computeIfAbsent(keyName, keyVault::getSymmetricKey);
    }

    @Override
    public AsymmetricKey getAsymmetricKey(String keyName) {
        return asymmetricKeys.computeIfAbsent(keyName, keyVault::getAsymmetricKey);
    }

    @Override
    public String getSecret(String secretName) {
        return secrets.computeIfAbsent(secretName, keyVault::getSecret);
    }

    @Override
    public void storeKey(SymmetricKey symmetricKey, String keyName, boolean isActive) {
        // The store happens before the entry is dropped. Dropping first would let a concurrent get
        // cache the old key again before the store lands.
        keyVault.storeKey(symmetricKey, keyName, isActive);
        invalidateSymmetricKey(keyName);
    }

    @Override
    public void storeKey(AsymmetricKey asymmetricKey, String keyName, boolean isActive) {
        keyVault.storeKey(asymmetricKey, keyName, isActive);
        invalidateAsymmetricKey(keyName);
    }

    @Override
    public void storeSecret(String secretName, String secretValue, boolean isActive) {
        keyVault.storeSecret(secretName, secretValue, isActive);
        invalidateSecret(secretName);
    }

    /**
     * Deletions drop the cached entry after the wrapped vault has deleted the key, so a later get
     * does not return the deleted key.
     */
    @Override
    public void deleteSymmetricKey(String keyName) {
        keyVault.deleteSymmetricKey(keyName);
        invalidateSymmetricKey(keyName);
    }

    @Override
    public void deleteAsymmetricKey(String keyName) {
        keyVault.deleteAsymmetricKey(keyName);
        invalidateAsymmetricKey(keyName);
    }

    @Override
    public List<SecretVersion> getActiveSecretVersions(String keyName) {
        return keyVault.getActiveSecretVersions(keyName);
    }

    @Override
    public List<SymmetricKey> getActiveSymmetricKeys(String keyName) {
        // Not cached. This list always reflects the wrapped vault, even while getSymmetricKey
        // still returns an older cached key for the same name.
        return keyVault.getActiveSymmetricKeys(keyName);
    }

    @Override
    public String getKeyVersion(String keyName) {
        return keyVault.getKeyVersion(keyName);
    }

    @Override
    public String getSecretWithVersion(String secretName, String versionId) {
        // A lookup by version goes to the wrapped vault each time and never fills or reads the
        // secrets map.
        return keyVault.getSecretWithVersion(secretName, versionId);
    }

    /**
     * The 2FA calls keep no state here and pass straight through.
     */
    @Override
    public OneTimePasswordKey register2FA(UUID personId) {
        return keyVault.register2FA(personId);
    }

    @Override
    public ActivationResult activate2FA(UUID id, String key, int otpCode) {
        return keyVault.activate2FA(id, key, otpCode);
    }

    @Override
    public VerificationResult verify2FA(UUID personId, String sessionId, int otpCode) {
        return keyVault.verify2FA(personId, sessionId, otpCode);
    }

    @Override
    public void unregister2FA(UUID id) {
        keyVault.unregister2FA(id);
    }
}

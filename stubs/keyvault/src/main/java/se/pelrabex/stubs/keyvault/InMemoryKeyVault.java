package se.pelrabex.stubs.keyvault;

import java.util.ArrayList;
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
 * STAND-IN: a key vault held in memory, in place of the key vault service that callers hand in.
 * Secrets and keys are kept per name as a list of versions, the newest last; a get returns the
 * newest version. The two-factor members are not stood in for and throw
 * UnsupportedOperationException.
 */
public class InMemoryKeyVault implements KeyVault {

    private record Version<T>(String id, T value, boolean active) {
    }

    private final Map<String, List<Version<String>>> secrets = new ConcurrentHashMap<>();
    private final Map<String, List<Version<SymmetricKey>>> symmetricKeys = new ConcurrentHashMap<>();
    private final Map<String, List<Version<AsymmetricKey>>> asymmetricKeys = new ConcurrentHashMap<>();

    private static <T> void store(Map<String, List<Version<T>>> store, String name, T value, boolean isActive) {
        store.computeIfAbsent(name, n -> new ArrayList<>()).add(new Version<>(UUID.randomUUID().toString(), value, isActive));
    }

    private static <T> Version<T> newest(Map<String, List<Version<T>>> store, String name) {
        List<Version<T>> versions = store.get(name);
        if (versions == null || versions.isEmpty()) {
            throw new KeyVaultException("No entry named " + name, null);
        }
        return versions.get(versions.size() - 1);
    }

    @Override
    public List<SecretVersion> getActiveSecretVersions(String keyName) {
        return secrets.getOrDefault(keyName, List.of()).stream().filter(Version::active)
                .map(v -> new SecretVersion(keyName, v.id(), null, null, true, null)).toList();
    }

    @Override
    public List<SymmetricKey> getActiveSymmetricKeys(String keyName) {
        return symmetricKeys.getOrDefault(keyName, List.of()).stream().filter(Version::active).map(Version::value).toList();
    }

    @Override
    public SymmetricKey getSymmetricKey(String keyName) {
        return newest(symmetricKeys, keyName).value();
    }

    @Override
    public void storeKey(SymmetricKey symmetricKey, String keyName, boolean isActive) {
        store(symmetricKeys, keyName, symmetricKey, isActive);
    }

    @Override
    public String getKeyVersion(String keyName) {
        return newest(secrets, keyName).id();
    }

    @Override
    public void storeSecret(String secretName, String secretValue, boolean isActive) {
        store(secrets, secretName, secretValue, isActive);
    }

    @Override
    public String getSecret(String secretName) {
        return newest(secrets, secretName).value();
    }

    @Override
    public String getSecretWithVersion(String secretName, String versionId) {
        return secrets.getOrDefault(secretName, List.of()).stream().filter(v -> v.id().equals(versionId))
                .findFirst().map(Version::value)
                .orElseThrow(() -> new KeyVaultException("No version " + versionId + " of " + secretName, null));
    }

    @Override
    public AsymmetricKey getAsymmetricKey(String keyName) {
        return newest(asymmetricKeys, keyName).value();
    }

    @Override
    public void storeKey(AsymmetricKey asymmetricKey, String keyName, boolean isActive) {
        store(asymmetricKeys, keyName, asymmetricKey, isActive);
    }

    @Override
    public void deleteSymmetricKey(String keyName) {
        symmetricKeys.remove(keyName);
    }

    @Override
    public void deleteAsymmetricKey(String keyName) {
        asymmetricKeys.remove(keyName);
    }

    @Override
    public OneTimePasswordKey register2FA(UUID personId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ActivationResult activate2FA(UUID id, String key, int otpCode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public VerificationResult verify2FA(UUID personId, String sessionId, int otpCode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregister2FA(UUID id) {
        throw new UnsupportedOperationException();
    }
}

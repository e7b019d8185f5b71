package se.pelrabex.security.api;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;

import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.SecretKey;

import se.pelrabex.security.JwtClaimsImpl;
import se.pelrabex.security.api.keys.AsymmetricKey;
import se.pelrabex.security.api.keys.SymmetricKey;

/**
 * Class that represents JSON Web Token Handling.
 * <p>
 * This is a factory/utility class that works with JsonWebKey, JsonWebSignature and JsonWebEncryption from Nimbus's jose-jwt library
 * https://connect2id.com/products/nimbus-jose-jwt
 */
public final class Jwts {

  /**
   * Indicates whether JWT is JSON Web Encryption
   *
   * @param jwt the JWT to validate
   * @return true if JWT is JSON Web Encryption false otherwise
   */
  public static boolean isEncrypted(String jwt) {
    // A string that cannot be parsed counts as not encrypted rather than raising an error.
    JWT toTest;
    try {
      toTest = JWTParser.parse(jwt);
    } catch (ParseException ex) {
      return false;
    }
    return (toTest instanceof EncryptedJWT);
  }

  /**
   * Indicates whether JWT is JSON Web Signature (JWS) signed by the private shared symmetric key.
   *
   * @param jwt the JWT to validate
   * @return true if JWT is JSON Web Signature (JWS) false otherwise
   */
  public static boolean isPrivatelySigned(String jwt) {
    // JWE tokens are excluded first, so that only a signature algorithm is compared against the
    // symmetric one.
    if (isEncrypted(jwt))
      return false;

    try {
      JWT toTest = JWTParser.parse(jwt);
      // Only the header algorithm is checked; the signature is not verified here.
      return toTest.getHeader().getAlgorithm().equals(SymmetricKey.signingAlgorithm());
    } catch (ParseException ex) {
      return false;
    }
  }

  /**
   * Signs and encrypts the token claims.
   * <p>
   * The class signs the claims using JsonWebSignature and uses a direct encrypter
   * to create the JWE based on the symmetric secret key
   *
   * @param toEncrypt the claims to encrypt and sign
   * @param signKey the symmetric signing key to sign the jws
   * @param encryptionKey the symmetric encryption key to create the JWE with direct encryption.
   *
   * @return the serialized jwe as a String
   * @throws JWTException if anything was wrong with the token, the tokens claims and or keys
   */
  public static String signAndEncrypt(JwtClaims toEncrypt, SymmetricKey signKey, SymmetricKey encryptionKey) throws JWTException {
    // Validation claims are a template for comparing tokens, so they are refused here before any
    // header or key is touched.
    if (toEncrypt.isValidationClaims())
      throw new JWTException("Validation claims cannot be used to create a JWE.");

    try {
      // The claims are signed first and the compact JWS is then encrypted as a whole;
      // validateEncrypted reverses this order by decrypting and then verifying.
      JWSHeader header = new JWSHeader.Builder(signKey.jwsAlgorithm()).build();
      JWTClaimsSet payload = toClaimsSet(toEncrypt);
      SignedJWT signedJWT = new SignedJWT(header, payload);

      signedJWT.sign(new MACSigner(signKey));

      // DIR uses encryptionKey itself as the content key, so its length must match
      // encryptionKey.encryptionMethod(); a mismatch surfaces as JWTException. Content type "JWT"
      // marks the payload as a nested token.
      return encryptJWE(new Payload(signedJWT), encryptionKey, JWEAlgorithm.DIR, encryptionKey.encryptionMethod(), "JWT");
    } catch (JOSEException ex) {
      throw new JWTException(ex);
    }
  }

  /**
   * Validates the serialized jwe against the provided signing- and encryption keys and validation claims.
   * The token claims are tested against the validate claims, missing claims are not considered a failure.
   *
   * @param jwe the serialized jwe
   * @param validate the claims the jwe must conform to, missing claims are discounted
   * @param signKey the symmetric key with which the jws is signed
   * @param encryptionKey the symmetric key with which the jws is encrypted
   *
   * @return {@link Optional} containing the successfully decrypted claims, or {@link Optional#empty} indicating a failed validation
   *
   * @throws JWTException if anything was wrong with the token, the claims and / or keys
   */
  public static Optional<JwtClaims> validateEncrypted(String jwe, JwtClaims validate, SymmetricKey signKey, SymmetricKey encryptionKey) throws JWTException {
    try {
      final JWEObject jweObject = JWEObject.parse(jwe);
      // A key of the wrong length fails here, outside the inner try, so it becomes JWTException
      // rather than an empty result.
      final DirectDecrypter dd = new DirectDecrypter(encryptionKey);

      try {
        // Only a decryption failure (wrong key or altered ciphertext) maps to an empty result.
        jweObject.decrypt(dd);
      } catch (JOSEException ex) {
        return Optional.empty();
      }

      // toSignedJWT yields null when the decrypted payload is not a JWS, so such a payload is
      // rejected instead of being read as claims.
      SignedJWT signedJWT = jweObject.getPayload().toSignedJWT();
      if (signedJWT == null || !signedJWT.verify(new MACVerifier(signKey)))
        return Optional.empty();

      // Claims are read only after the signature has been verified.
      JwtClaims actualClaims = getClaims(signedJWT);

      if (invalidClaims(validate, actualClaims))
        return Optional.empty();
      return Optional.of(actualClaims);
    } catch (JOSEException | ParseException ex) {
      throw new JWTException(ex);
    }
  }

  /**
   * Creates a JsonWebToken (JWT) according to the specified parameters
   *
   * @param claims the claims to sign
   * @param key the symmetric signing key
   *
   * @return the JWS as a string
   *
   * @throws JWTException if anything was wrong with the token, the claims or the key
   */
  public static String sign(JwtClaims claims, SymmetricKey key) throws JWTException {
    if (claims.isValidationClaims())
      throw new JWTException("Validation claims cannot be used to create a JWS.");

    try {
      JWTClaimsSet claimsSet = toClaimsSet(claims);
      JWSSigner signer = new MACSigner(key);

      SignedJWT signedJWT = new SignedJWT(new JWSHeader(key.jwsAlgorithm()), claimsSet);
      signedJWT.sign(signer);

      return signedJWT.serialize();
    } catch (JOSEException ex) {
      throw new JWTException(ex);
    }
  }

  /**
   * Validates the serialized jwt against the provided signing key and validation claims. The token claims are tested against the
   * validate claims, missing claims are not considered a failure.
   *
   * @param jws the serialized jws
   * @param validate the claims the jws must conform to, missing claims are discounted
   * @param signKey the private symmetric key with which the jws is signed
   *
   * @return {@link Optional} containing the successfully decrypted claims, or {@link Optional#empty} indicating a failed validation
   *
   * @throws JWTException if anything was wrong with the token, the claims or or key used to generate the signature
   */
  public static Optional<JwtClaims> validatePrivatelySigned(String jws, JwtClaims validate, SymmetricKey signKey) {
    // List.of rejects null, so a null key throws NullPointerException instead of failing
    // validation.
    return validatePrivatelySigned(jws, validate, List.of(signKey));
  }

  /**
   * Validates the serialized jwt against one of the supplied signing keys and validation claims. The token claims are tested against
   * the validate claims, missing claims are not considered a failure.
   *
   * @param jws the serialized jws
   * @param validate the claims the jws must conform to, missing claims are discounted
   * @param signKeys a list of symmetric keys with which the jws may have been signed
   *
   * @return {@link Optional} containing the successfully decrypted claims, or {@link Optional#empty} indicating a failed validation
   *
   * @throws JWTException if anything was wrong with the token, the claims or or key used to generate the signature
   */
  public static Optional<JwtClaims> validatePrivatelySigned(String jws, JwtClaims validate, List<SymmetricKey> signKeys) {
    try {
      // Unlike isEncrypted, malformed input throws JWTException here instead of returning a
      // negative result.
      SignedJWT signedJWT = SignedJWT.parse(jws);

      boolean signatureIsValid = false;
      // Keys are tried in order and the first match wins, so a token signed by any listed key is
      // accepted. An empty list always yields an empty result. A key that MACVerifier refuses
      // throws, which ends the loop even if a later key would match.
      for (SymmetricKey signKey : signKeys) {
        if (signedJWT.verify(new MACVerifier(signKey))) {
          signatureIsValid = true;
          break;
        }
      }
      if (!signatureIsValid)
        return Optional.empty();

      JwtClaims actualClaims = getClaims(signedJWT);

      if (invalidClaims(validate, actualClaims))
        return Optional.empty();
      return Optional.of(actualClaims);
    } catch (JOSEException | ParseException ex) {
      throw new JWTException(ex);
    }
  }

  /**
   * Creates a JsonWebToken (JWT) according to the specified parameters
   *
   * @param claims the claims to sign
   * @param key the tokens signing key
   *
   * @return the JWS as a string
   *
   * @throws JWTException if anything was wrong with the token, it's claims or the key
   */
  public static String signRSA(JwtClaims claims, AsymmetricKey key) throws JWTException {
    // Same rule as sign: a validation template cannot be emitted as a token.
    if (claims.isValidationClaims())
      throw new JWTException("Validation claims cannot be used to create a JWS.");

    try {
      JWTClaimsSet claimsSet = toClaimsSet(claims);
      JWSSigner signer = new RSASSASigner(key.privateKey());

      SignedJWT signedJWT = new SignedJWT(new JWSHeader(key.jwsAlgorithm()), claimsSet);
      signedJWT.sign(signer);

      return signedJWT.serialize();
    } catch (JOSEException ex) {
      throw new JWTException(ex);
    }
  }

  /**
   * Validates the serialized jwt against the provided signing key and validation claims. The token claims are tested against the
   * validate claims, missing claims are not considered a failure. This method assumes that the public signing key is derived from
   * the provided asymmetric key pair, and does not perform an explicit check using an external public key.
   *
   * @param jws the serialized jws
   * @param validate the claims the jws must conform to, missing claims are discounted
   * @param signKey the asymmetric key pair whose public key is to be used to validate the jws
   *
   * @return {@link Optional} containing the successfully decrypted claims, or {@link Optional#empty} indicating a failed validation
   *
   * @throws JWTException if anything was wrong with the token, the claims or or key used to generate the signature
   */
  public static Optional<JwtClaims> validateRSASigned(String jws, JwtClaims validate, AsymmetricKey signKey) {
    // The public half of the same pair is used, so this only accepts tokens made by signRSA with
    // that pair.
    return validateRSASigned(jws, validate, signKey.publicKey());
  }

  /**
   * Validates the serialized jwt against the provided signing key and validation claims. The token claims are tested against the
   * validate claims, missing claims are not considered a failure. This method requires that the provided public key is valid for
   * the provided jws.
   *
   * @param jws the serialized jws
   * @param validate the claims the jws must conform to, missing claims are discounted
   * @param signKey the public key to be used to validate the jws
   *
   * @return {@link Optional} containing the successfully decrypted claims, or {@link Optional#empty} indicating a failed validation
   *
   * @throws JWTException if anything was wrong with the token, the claims or or key used to generate the signature
   */
  public static Optional<JwtClaims> validateRSASigned(String jws, JwtClaims validate, RSAPublicKey signKey) {
    try {
      SignedJWT signedJWT = SignedJWT.parse(jws);
      if (signedJWT == null || !signedJWT.verify(new RSASSAVerifier(signKey)))
        return Optional.empty();

      JwtClaims actualClaims = getClaims(signedJWT);

      if (invalidClaims(validate, actualClaims))
        return Optional.empty();
      return Optional.of(actualClaims);
    } catch (JOSEException | ParseException ex) {
      throw new JWTException(ex);
    }
  }

  /**
   * Creates a JWE object that used symmetric encryption, setting its content type to the value specified by contentType, and
   * encrypt it using the provided symmetric encryption key and encryption algorithm.
   *
   * @param payload the payload (content) of the JWE object to encrypt
   * @param encryptionKey the symmetric encryption key to use
   * @param jweAlgorithm the JSON Web Encryption (JWE) algorithm for the JWE key
   * @param encryptionMethod the encryption method to apply during encryption
   * @param contentType the content type of the JWE object (cty) for the recipient
   *
   * @return the JWE serialized as a string
   *
   * @throws JWTException if anything was wrong with the token, the claims or or key used to generate the signature
   */
  public static String encryptJWE(Payload payload, SecretKey encryptionKey, JWEAlgorithm jweAlgorithm, EncryptionMethod encryptionMethod, String contentType) throws JWTException {
    JWEHeader jweHeader = new JWEHeader.Builder(jweAlgorithm, encryptionMethod).contentType(contentType).build();
    JWEObject jweObject = new JWEObject(jweHeader, payload);

    // Encrypt with the direct encrypter
    try {
      // DirectEncrypter accepts only DIR as jweAlgorithm, and it rejects a key whose length does
      // not match encryptionMethod. Both cases become JWTException.
      jweObject.encrypt(new DirectEncrypter(encryptionKey));
    } catch (JOSEException e) {
      throw new JWTException(e);
    }

    return jweObject.serialize();
  }

  /**
   * Decrypts the JWE object using direct mode and the given key. The decrypted payload is returned, or {@link Optional#empty} on a failure to decrypt.
   *
   * @param jwe the JWE as a serialized string
   * @param encryptionKey the symmetric key to use when decrypting
   *
   * @return the decrypted payload json, or {@link Optional#empty} on invalid payload
   *
   * @throws JWTException if anything was wrong with the token, the claims or or key used to generate the signature
   */
  public static Optional<Payload> decryptJWE(String jwe, SecretKey encryptionKey) throws JWTException {
    try {
      // Malformed input and a key of the wrong length throw JWTException. A failed decryption with
      // a well-formed key returns empty.
      final JWEObject jweObject = JWEObject.parse(jwe);

      // Decrypt with shared key
      DirectDecrypter dd = new DirectDecrypter(encryptionKey);
      try {
        jweObject.decrypt(dd);
      } catch (JOSEException ex) {
        return Optional.empty();
      }
      // The payload is returned without any signature check; a caller that needs one verifies it
      // separately.
      return Optional.of(jweObject.getPayload());
    } catch (ParseException | KeyLengthException e) {
      throw new JWTException(e);
    }
  }

  /**
   * Returns the signed object rather than its serialization, so verifySignedJWS can check it
   * without parsing it again.
   */
  public static JWSObject signJWS(Payload payload, SymmetricKey signKey) throws JWTException {

    JWSHeader header = new JWSHeader.Builder(signKey.jwsAlgorithm()).build();

    final JWSObject signedJWS = new JWSObject(header, payload);
    try {
      signedJWS.sign(new MACSigner(signKey));
    } catch (JOSEException e) {
      throw new JWTException(e);
    }
    return signedJWS;
  }

  /**
   * Verifies whether the jws signature is equal to the results of running signJWS using the signKey on the same payload
   */
  public static boolean verifySignedJWS(JWSObject jws, SecretKey signKey) throws JWTException {
    try {
      // A false result means a bad MAC. An exception means the key or algorithm could not be used
      // at all.
      return jws.verify(new MACVerifier(signKey));
    } catch (JOSEException e) {
      throw new JWTException(e);
    }
  }

  private static JwtClaims getClaims(SignedJWT jwt) throws ParseException {
    JWTClaimsSet claimsSet = jwt.getJWTClaimsSet();
    // The issuer is seeded from the claims set, and it may be null when the token has none; the
    // loop below skips "iss" so it is not added twice.
    JwtClaimsBuilder claimsBuilder = JwtClaimsImpl.issuer(claimsSet.getIssuer());

    for (Map.Entry<String, Object> entry : claimsSet.getClaims().entrySet()) {
      // dont ever put issuer in claims object again
      if ("iss".equals(entry.getKey()))
        continue;

      claimsBuilder.claim(entry.getKey(), entry.getValue());
    }
    return claimsBuilder.build();
  }

  /**
   * A null template skips every check, expiry included, so an expired token still yields its
   * claims.
   */
  private static boolean invalidClaims(JwtClaims expected, JwtClaims token) {
    if (expected == null)
      return false;

    // Only keys present in the template are compared, and extra token claims are ignored. Values
    // must be equal by equals(), so a template value of a different type than the token's value
    // counts as a mismatch.
    final Optional<String> invalidClaim = expected.keys().stream().filter(c -> {
      final Object expectedValue = expected.get(c);
      final Object actualValue = token.get(c);
      return !Objects.equals(expectedValue, actualValue);
    }).findAny();
    // Expiry is checked in addition to matching: a token whose claims match but whose expiry has
    // passed is still invalid.
    return invalidClaim.isPresent() || token.hasExpired();
  }

  private static JWTClaimsSet toClaimsSet(JwtClaims claims) {
    final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
    claims.keys().forEach(k -> {

      // Registered claims go through the typed builder methods, so the dates are written as
      // seconds since the epoch. For example, an issue time of 1 000 500 ms is written as 1000.
      switch (k) {
        case "sub":
          builder.subject(claims.subject());
          break;
        case "iss":
          builder.issuer(claims.issuer());
          break;
        case "iat":
          builder.issueTime(claims.issuedAtDate());
          break;
        case "exp":
          builder.expirationTime(claims.expiresAtDate());
          break;
        case "authentication-state":
          // The authentication state is stored as a JSON string; when it is absent, the claim is
          // set to null.
          final Object claim = claims.getAuthenticationState().map(AuthenticationState::toJSONString).orElse(null);
          builder.claim(k, claim);
          break;

        default:
          builder.claim(k, claims.get(k));
          break;
      }
    });
    // A fresh random jti is set last, so it overwrites any "jti" key in the claims, and signing
    // the same claims twice never produces identical tokens.
    return builder.jwtID(UUID.randomUUID().toString()).build();
  }
}

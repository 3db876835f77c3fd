/*
 * Decrypts Base64 text with AES. The secret key is the raw content of the file named by the
 * safeq.secretKeyFile property. Every failure, from a missing key file to bad input, reaches the
 * caller as a GeneralSecurityException. The key file is read again on each decode call, so a
 * replaced file takes effect without a restart.
 */
package com.bridalio.vault.util.safeqencryptor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Decrypts the passwords SafeQ hands over (the SMTP password): Base64 of the AES-encrypted UTF-8 text, with the
 * secret key stored in the key file (as created by the Encrypt tool).
 */
@Component
public class SafeQEncryptor {

    private static final String ALGORITHM = "AES";
    private static final String ENCODING = "UTF-8";

    private final String secretKeyFile;

    /**
     * The property defaults to empty, so a missing setting does not stop startup; it fails later
     * in loadSecretKey, on the first non-empty decode.
     */
    public SafeQEncryptor(@Value("${safeq.secretKeyFile:}") final String secretKeyFile) {
        this.secretKeyFile = secretKeyFile;
    }

    public String decode(final String encoded) throws GeneralSecurityException, UnsupportedEncodingException {
        // Null or empty input is returned unchanged without reading the key file.
        if (StringUtils.isEmpty(encoded)) {
            return encoded;
        }
        // Plain "AES" uses the provider's default mode and padding.
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // The whole file content is the key, so its length must be a valid AES key size (16, 24 or
        // 32 bytes); otherwise init throws an InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(loadSecretKey(), ALGORITHM));
        try {
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), ENCODING);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("The encrypted password is not Base64", e);
        }
    }

    private byte[] loadSecretKey() throws GeneralSecurityException {
        if (StringUtils.isBlank(secretKeyFile)) {
            throw new GeneralSecurityException("No secret key file configured (safeq.secretKeyFile)");
        }
        try {
            return Files.readAllBytes(Paths.get(secretKeyFile));
        } catch (IOException e) {
            throw new GeneralSecurityException("Cannot read the secret key file " + secretKeyFile, e);
        }
    }
}

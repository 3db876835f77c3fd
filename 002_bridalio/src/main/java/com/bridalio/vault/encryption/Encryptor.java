/*
 * Holds the path of a raw key file and uses it for AES encryption and decryption of password
 * strings, with Base64 text as the encrypted form. generateAndStoreSecretKey makes a 128-bit key
 * and writes its bytes to the file. encrypt and decrypt reread the file on every call, so the file
 * must already exist and hold a valid key.
 */
package com.bridalio.vault.encryption;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    private static final String ALGORITHM = "AES";
    private static final String ENCODING = "UTF-8";
    private File secretKeyFile;

    public Encryptor(File secretKeyFile) {
        this.secretKeyFile = secretKeyFile;
    }

    public String encrypt(String password) throws GeneralSecurityException, IOException, ClassNotFoundException {
        return encrypt(loadSecretKey(), password);
    }

    public String decrypt(String encryptedPassword) throws IOException, ClassNotFoundException, GeneralSecurityException {
        return decrypt(loadSecretKey(), encryptedPassword);
    }

    public SecretKey generateAndStoreSecretKey() throws GeneralSecurityException, IOException {
        SecretKey secretKey = generateSecretKey();
        storeSecretKeyToFile(secretKey);
        return secretKey;
    }

    /**
     * The file's whole content becomes the key, so its length must be a valid AES key size, such
     * as the 16 bytes written for a 128-bit key; otherwise cipher init fails.
     */
    private SecretKey loadSecretKey() throws IOException, ClassNotFoundException {
        byte[] secretKey = Files.readAllBytes(secretKeyFile.toPath());
        return new SecretKeySpec(secretKey, ALGORITHM);
    }

    private void storeSecretKeyToFile(SecretKey secretKey) throws IOException {
        if (!secretKeyFile.exists()) {
            secretKeyFile.createNewFile();
        }

        // Files.write with no options truncates the file, so an existing key is replaced and
        // values encrypted with the old key can no longer be decrypted.
        Files.write(secretKeyFile.toPath(), secretKey.getEncoded());
    }

    private String encrypt(SecretKey key, String password) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] encrypted = cipher.doFinal(password.getBytes(ENCODING));
            return Base64.getEncoder().encodeToString(encrypted);

        } catch (Exception ex) {
            throw new RuntimeException("Password encryption failed.", ex);
        }
    }

    private String decrypt(SecretKey key, String encrypted) throws GeneralSecurityException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);

        try {
            // Input that is not Base64 throws IllegalArgumentException, which is not caught here.
            // A wrong key or corrupt data fails in doFinal and is rethrown with the input text in
            // the message.
            byte[] original = cipher.doFinal(Base64.getDecoder().decode(encrypted));
            return new String(original, ENCODING);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(String.format("Password '%s' is invalid for decryption.", encrypted), e);
        }
    }

    private SecretKey generateSecretKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
        keyGenerator.init(128);
        return keyGenerator.generateKey();
    }
}

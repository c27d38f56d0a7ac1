/*
 * Creates a fresh 2048-bit RSA key pair for each instance, hands out the public half and decrypts
 * with the private half under the transformation in ALGORITHM. RSAEncrypter reads the same
 * ALGORITHM constant, so an encrypter built from getPublicKey() or its encoded bytes produces data
 * this instance can decrypt. The private key exists only inside this object. Data encrypted for
 * one instance cannot be decrypted by another. Checked crypto exceptions are rethrown as
 * RuntimeException.
 */
package de.ixvania.exam.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSADecrypter {
    private PublicKey pubKey;
    private PrivateKey privKey;
    /**
     * Both sides must use this exact transformation. A different padding on the encrypting side
     * would make doFinal here fail with BadPaddingException.
     */
    public static final String ALGORITHM = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    /**
     * The key pair is generated once, here, and both fields stay fixed for the lifetime of the
     * object.
     */
    public RSADecrypter() {
        KeyPairGenerator keyGen;
        try {
            keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            KeyPair keyPair = keyGen.generateKeyPair();
            privKey = keyPair.getPrivate();
            pubKey = keyPair.getPublic();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Algorithm is not supported", e);
        }
        
    }
    
    public PublicKey getPublicKey() {
        return pubKey;
    }
    
    /**
     * Decrypts the given encrypted data.
     * @param data the data to be decrypted
     * @return decrypted or null if null was given
     * @throws RuntimeException on any internal error
     */
    public byte[] decrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        // An RSA ciphertext is never empty, so empty input is answered with an empty array without
        // touching the cipher; RSAEncrypter maps empty plaintext to empty output the same way.
        if (data.length == 0) {
            return new byte[] {};
        }
        try {
            // A new Cipher is created and initialised for every call, so calls share no cipher
            // state.
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, privKey);
            // With the 2048-bit key from the constructor, a valid ciphertext is one whole 256-byte
            // block; other input ends up in the last catch.
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Algorithm is not supported", e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Invalid Key", e);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException("Error during decryption occurred.", e);
        }
    }    

    /**
     * Mirrors decrypt for null and empty input, then decodes the plaintext bytes with charsetName,
     * which must match the charset the sender passed to RSAEncrypter.encryptString.
     */
    public String decryptString(byte[] data, String charsetName) {
        if (data == null) {
            return null;
        }
        if (data.length == 0) {
            return "";
        }
        try {
            return new String(decrypt(data), charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Charset " + charsetName + " not supported on this Platform!", e);
        }
    }
}

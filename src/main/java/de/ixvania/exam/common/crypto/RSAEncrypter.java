/*
 * Encrypts bytes or strings with an RSA public key, using the transformation RSADecrypter defines.
 * The key comes either as a PublicKey or as X.509-encoded bytes. Both of those constructors first
 * run the no-argument constructor to create the Cipher and then initialise it for encryption. One
 * Cipher is kept per instance and reused by every encrypt call. encrypt needs one of the
 * key-taking constructors, because the no-argument one leaves the cipher uninitialised.
 */
package de.ixvania.exam.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSAEncrypter {
    PublicKey pubKey;
    Cipher cipher;
    String algorithm;

    public RSAEncrypter(PublicKey pubKey) {
        // this() must run first so that cipher exists before init is called on it.
        this();
        try {
            this.pubKey = pubKey;
            cipher.init(Cipher.ENCRYPT_MODE, this.pubKey);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Invalid Key", e);
        }
    }
    
    public RSAEncrypter() {
        try {
            cipher = Cipher.getInstance(RSADecrypter.ALGORITHM);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Algorithm is not supported", e);
        }
    }

    public RSAEncrypter(byte[] pubKeyAsByteArray) {
        this();
        try {
            // The bytes must be an X.509 SubjectPublicKeyInfo encoding, as PublicKey.getEncoded()
            // returns for RSA keys. Malformed bytes raise InvalidKeySpecException and are reported
            // as an invalid key.
            pubKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pubKeyAsByteArray));
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Algorithm is not supported", e);
        } catch (InvalidKeyException | InvalidKeySpecException e) {
            throw new RuntimeException("Invalid Key", e);
        }
    }
    
    /**
     * With a 2048-bit key and OAEP using SHA-256, at most 256 - 2*32 - 2 = 190 plaintext bytes
     * fit. Longer input fails in doFinal and is rethrown as a RuntimeException.
     */
    public byte[] encrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        if (data.length == 0) {
            return new byte[] {};
        }
        try {
            return cipher.doFinal(data);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException("Error during encryption occurred.", e);
        }
    }
    
    
    /**
     * The encoded byte length counts against the size limit, so in UTF-8 a text of multibyte
     * characters reaches it with fewer characters. The receiver must decode with the same
     * charsetName.
     */
    public byte[] encryptString(String str, String charsetName) {
        try {
            return encrypt(str.getBytes(charsetName));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Charset " + charsetName + " not supported on this Platform!", e);
        }
    }
}

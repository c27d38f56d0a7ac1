/*
 * Round-trips text through RSAEncrypter and RSADecrypter and checks their edge cases. One
 * decrypter per test instance owns the key pair, and encrypters are built from its public key,
 * either as the key object or as its encoded bytes. Whatever they produce must decrypt back to the
 * same string under UTF-8. Failures surface as runtime exceptions whose exact messages the tests
 * compare.
 */
package de.ixvania.exam.common.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class RSACryptoTest {
    private static final String CHARSET = "UTF-8";
    private final RSADecrypter decrypter = new RSADecrypter();

    @Test
    public void encryptersFromKeyBytesAndFromKeyDecryptToSameText() {
        // The text mixes a non-ASCII letter, a dollar sign and a backslash, so a charset or
        // escaping slip would change the decrypted result.
        final byte[] fromBytes = new RSAEncrypter(decrypter.getPublicKey().getEncoded()).encryptString("päss$\\",
                CHARSET);
        final byte[] fromKey = new RSAEncrypter(decrypter.getPublicKey()).encryptString("päss$\\", CHARSET);
        assertEquals("päss$\\", decrypter.decryptString(fromBytes, CHARSET));
        assertEquals("päss$\\", decrypter.decryptString(fromKey, CHARSET));
    }

    @Test
    public void nullAndEmptyPassThroughBothSides() {
        final RSAEncrypter encrypter = new RSAEncrypter(decrypter.getPublicKey());
        assertNull(encrypter.encrypt(null));
        assertNull(decrypter.decrypt(null));
        assertNull(decrypter.decryptString(null, CHARSET));
        // Empty input is not turned into a block: both directions hand back an empty array.
        assertArrayEquals(new byte[0], encrypter.encrypt(new byte[0]));
        assertArrayEquals(new byte[0], decrypter.decrypt(new byte[0]));
        assertEquals("", decrypter.decryptString(encrypter.encryptString("", CHARSET), CHARSET));
    }

    @Test
    public void tooLongTextOtherDecrypterAndNoKeyFail() {
        // The test expects a single encryption call to reject 191 characters.
        final char[] tooLong = new char[191];
        Arrays.fill(tooLong, 'x');
        assertFails("Error during encryption occurred.", () -> new RSAEncrypter(decrypter.getPublicKey())
                .encryptString(new String(tooLong), CHARSET));
        final byte[] forThis = new RSAEncrypter(decrypter.getPublicKey()).encryptString("secret", CHARSET);
        // A fresh decrypter has a key pair of its own, so it cannot decrypt data made for this
        // one.
        assertFails("Error during decryption occurred.", () -> new RSADecrypter().decrypt(forThis));
        assertFails("Invalid Key", () -> new RSAEncrypter("no key".getBytes()));
    }

    /**
     * Runs the call and passes only if it throws a RuntimeException with exactly the given
     * message; returning normally fails the test.
     */
    private static void assertFails(final String message, final Runnable call) {
        try {
            call.run();
            fail("expected: " + message);
        } catch (final RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }
}

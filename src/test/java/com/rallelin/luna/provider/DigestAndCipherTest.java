/*
 * Compares LunaProvider digests and AES ciphers with the JDK's for the same inputs. Each mode goes
 * through checkRoundTrip, which encrypts with the JDK for reference and then encrypts and decrypts
 * with LunaProvider both in one doFinal and through inParts, which feeds the data as three
 * updates. Further cases cover partial blocks held between updates, ISO 10126 padding, GCM with
 * AAD and tag length, IVs made on encrypt and handed back through getParameters, and the
 * exceptions JCA requires for bad keys, missing IVs, odd lengths and bad padding.
 */
package com.rallelin.luna.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rallelin.luna.TestSupport;
import com.rallelin.luna.provider.param.LunaGcmParameterSpec;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.security.InvalidKeyException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DigestAndCipherTest {

    /**
     * A fixed Random seed gives the same 16 key bytes on every run, so every case shares one
     * AES-128 key.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(bytes(16, 1), "AES");

    @BeforeEach
    void setUp() {
        TestSupport.login();
    }

    private static byte[] bytes(int length, int seed) {
        // The same length and seed always give the same bytes; ivIsMadeWhenEncryptingAndHandedBack
        // relies on this to rebuild its plaintext with a second bytes(20, 10) call.
        byte[] b = new byte[length];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    void digestsEqualTheJdks() throws Exception {
        for (String name : new String[] {"MD2", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"}) {
            for (byte[] data : new byte[][] {new byte[0], bytes(3000, 2)}) {
                MessageDigest luna = MessageDigest.getInstance(name, "LunaProvider");
                // The data is split at half its length, so the 3000-byte input goes in as 1500 and
                // 1500, and the empty input as two empty updates that must still give the digest
                // of nothing.
                luna.update(data, 0, data.length / 2);
                luna.update(data, data.length / 2, data.length - data.length / 2);
                assertArrayEquals(MessageDigest.getInstance(name).digest(data), luna.digest(), name);
            }
        }
    }

    /** Encrypts in one call and in several updates, compares with the JDK, and decrypts both ways. */
    private static void checkRoundTrip(String transformation, String jdkTransformation, AlgorithmParameterSpec spec,
            int length) throws Exception {
        byte[] data = bytes(length, 3);
        Cipher jdk = Cipher.getInstance(jdkTransformation);
        jdk.init(Cipher.ENCRYPT_MODE, KEY, spec);
        byte[] expected = jdk.doFinal(data);

        Cipher luna = Cipher.getInstance(transformation, "LunaProvider");
        // Both ciphers take the same spec, so IV or nonce and tag length match and the ciphertexts
        // must be identical.
        luna.init(Cipher.ENCRYPT_MODE, KEY, spec);
        assertArrayEquals(expected, luna.doFinal(data), transformation);
        // Re-initialising before each run starts from a fresh state, so the parts run inherits
        // nothing from the one-call run.
        luna.init(Cipher.ENCRYPT_MODE, KEY, spec);
        assertArrayEquals(expected, inParts(luna, data), transformation + " in parts");

        luna.init(Cipher.DECRYPT_MODE, KEY, spec);
        assertArrayEquals(data, luna.doFinal(expected), transformation + " decrypt");
        luna.init(Cipher.DECRYPT_MODE, KEY, spec);
        assertArrayEquals(data, inParts(luna, expected), transformation + " decrypt in parts");
    }

    private static byte[] inParts(Cipher cipher, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Cuts at 0, 7 and 40 give updates of 7, 33 and length - 40 bytes: for 100 bytes that is
        // 7, 33 and 60, for 96 it is 7, 33 and 56. Data must be at least 40 bytes long.
        int[] cuts = {0, 7, 40, data.length};
        for (int i = 0; i + 1 < cuts.length; i++) {
            byte[] part = cipher.update(data, cuts[i], cuts[i + 1] - cuts[i]);
            // update may return null when it has no output yet, for instance while a partial block
            // is held back.
            if (part != null) {
                out.write(part);
            }
        }
        out.write(cipher.doFinal());
        return out.toByteArray();
    }

    @Test
    void aesModesEqualTheJdks() throws Exception {
        IvParameterSpec iv = new IvParameterSpec(bytes(16, 4));
        // ECB and CBC without padding use 96 bytes, six whole blocks; the other modes use 100,
        // which padding or the stream modes accept.
        checkRoundTrip("AES/ECB/NoPadding", "AES/ECB/NoPadding", null, 96);
        checkRoundTrip("AES/CBC/NoPadding", "AES/CBC/NoPadding", iv, 96);
        checkRoundTrip("AES/CBC/PKCS5Padding", "AES/CBC/PKCS5Padding", iv, 100);
        checkRoundTrip("AES/CFB8/NoPadding", "AES/CFB8/NoPadding", iv, 100);
        // The JDK's plain CFB means 128-bit feedback, matching LunaProvider's CFB128.
        checkRoundTrip("AES/CFB128/NoPadding", "AES/CFB/NoPadding", iv, 100);
        checkRoundTrip("AES/GCM/NoPadding", "AES/GCM/NoPadding", new GCMParameterSpec(128, bytes(12, 5)), 100);
    }

    @Test
    void unpaddedUpdatesOfUnevenLengthsEqualTheJdks() throws Exception {
        byte[] data = bytes(33, 11);
        for (String name : new String[] {"AES/ECB/NoPadding", "AES/CBC/NoPadding"}) {
            Cipher luna = Cipher.getInstance(name, "LunaProvider");
            luna.init(Cipher.ENCRYPT_MODE, KEY);
            Cipher jdk = Cipher.getInstance(name);
            // The JDK cipher takes Luna's parameters, so for CBC both start from the IV Luna made
            // at init.
            jdk.init(Cipher.ENCRYPT_MODE, KEY, luna.getParameters());
            // The first 20 bytes give one 16-byte block of output and leave 4 held.
            assertArrayEquals(jdk.update(data, 0, 20), luna.update(data, 0, 20), name);
            // 4 bytes held from the first update and 13 new make one more block
            assertArrayEquals(jdk.update(data, 20, 13), luna.update(data, 20, 13), name);
        }
    }

    @Test
    void iso10126PaddingIsAddedAndRemoved() throws Exception {
        byte[] data = bytes(37, 6);
        Cipher luna = Cipher.getInstance("AES/CBC/ISO10126Padding", "LunaProvider");
        luna.init(Cipher.ENCRYPT_MODE, KEY);
        byte[] encrypted = luna.doFinal(data);
        // 37 bytes pad up to the next whole block, 48, with 11 bytes of padding; ISO 10126 padding
        // is random apart from its last byte, so the JDK decrypts rather than comparing
        // ciphertexts.
        assertEquals(48, encrypted.length);
        Cipher jdk = Cipher.getInstance("AES/CBC/ISO10126Padding");
        jdk.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(luna.getIV()));
        assertArrayEquals(data, jdk.doFinal(encrypted));
        // getParameters carries the IV made during encryption, so decryption reuses it.
        luna.init(Cipher.DECRYPT_MODE, KEY, luna.getParameters());
        assertArrayEquals(data, inParts(luna, encrypted));

        // Into a caller's buffer after an offset
        byte[] out = new byte[48 + 64];
        // The return value is the plaintext length, 37, written from offset 48 of the 112-byte
        // buffer.
        assertEquals(37, luna.doFinal(encrypted, 0, encrypted.length, out, 48));
        assertArrayEquals(data, Arrays.copyOfRange(out, 48, 48 + 37));
    }

    @Test
    void gcmWithAadAndParametersHandedBack() throws Exception {
        byte[] data = bytes(50, 7);
        byte[] aad = bytes(20, 8);
        byte[] iv = bytes(12, 9);
        Cipher luna = Cipher.getInstance("AES/GCM/NoPadding", "LunaProvider");
        // The Luna spec carries nonce, AAD and a 96-bit tag in one object, whereas the JDK takes
        // AAD through updateAAD; the output is 50 bytes of ciphertext plus a 12-byte tag.
        luna.init(Cipher.ENCRYPT_MODE, KEY, new LunaGcmParameterSpec(iv, aad, 96));
        byte[] encrypted = luna.doFinal(data);

        Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
        jdk.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(96, iv));
        jdk.updateAAD(aad);
        assertArrayEquals(data, jdk.doFinal(encrypted));

        luna.init(Cipher.DECRYPT_MODE, KEY, luna.getParameters());
        assertArrayEquals(data, luna.doFinal(encrypted));
        // The tag length handed back is the 96 bits given at init, not the 128-bit default.
        GCMParameterSpec handedBack = luna.getParameters().getParameterSpec(GCMParameterSpec.class);
        assertEquals(96, handedBack.getTLen());
        assertArrayEquals(iv, luna.getIV());

        // Without parameters, encryption makes a 12-byte nonce and a 128-bit tag
        luna.init(Cipher.ENCRYPT_MODE, KEY);
        assertEquals(12, luna.getIV().length);
        assertEquals(128, luna.getParameters().getParameterSpec(GCMParameterSpec.class).getTLen());

        // A wrong tag or wrong AAD is refused
        byte[] tampered = encrypted.clone();
        // Flipping the low bit of the last byte alters the tag, which ends the output.
        tampered[tampered.length - 1] ^= 1;
        Cipher decrypt = Cipher.getInstance("AES/GCM/NoPadding", "LunaProvider");
        decrypt.init(Cipher.DECRYPT_MODE, KEY, new LunaGcmParameterSpec(iv, aad, 96));
        assertThrows(BadPaddingException.class, () -> decrypt.doFinal(tampered));
        // A one-byte zero AAD differs from the 20 bytes used to encrypt, so the tag check fails
        // here too.
        decrypt.init(Cipher.DECRYPT_MODE, KEY, new LunaGcmParameterSpec(iv, new byte[1], 96));
        assertThrows(BadPaddingException.class, () -> decrypt.doFinal(encrypted));
        // Decryption without parameters has no nonce to use, so init is refused.
        assertThrows(InvalidKeyException.class, () -> decrypt.init(Cipher.DECRYPT_MODE, KEY));
    }

    @Test
    void ivIsMadeWhenEncryptingAndHandedBack() throws Exception {
        Cipher luna = Cipher.getInstance("AES/CBC/PKCS5Padding", "LunaProvider");
        luna.init(Cipher.ENCRYPT_MODE, KEY);
        byte[] iv = luna.getIV();
        assertEquals(16, iv.length);
        assertArrayEquals(iv, luna.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
        byte[] encrypted = luna.doFinal(bytes(20, 10));
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(iv));
        assertArrayEquals(bytes(20, 10), jdk.doFinal(encrypted));

        Cipher again = Cipher.getInstance("AES/CBC/PKCS5Padding", "LunaProvider");
        again.init(Cipher.ENCRYPT_MODE, KEY);
        // A second cipher made and initialised the same way gets a different IV.
        assertEquals(false, Arrays.equals(iv, again.getIV()));
    }

    @Test
    void ciphersRefuseWhatJcaRefuses() throws Exception {
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", "LunaProvider");
        // CBC decryption without an IV is refused at init, as is a DESede key for an AES cipher.
        assertThrows(InvalidKeyException.class, () -> cbc.init(Cipher.DECRYPT_MODE, KEY));
        assertThrows(InvalidKeyException.class,
            () -> cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[24], "DESede")));

        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", "LunaProvider");
        ecb.init(Cipher.ENCRYPT_MODE, KEY);
        // 20 bytes is not a whole number of 16-byte blocks, and ECB without padding cannot finish
        // it.
        assertThrows(IllegalBlockSizeException.class, () -> ecb.doFinal(new byte[20]));

        // A block of zeros decrypts to data whose padding is invalid
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher raw = Cipher.getInstance("AES/CBC/NoPadding", "LunaProvider");
        raw.init(Cipher.ENCRYPT_MODE, KEY, iv);
        // With a zero IV, encrypting one zero block and decrypting it gives 16 zero bytes; a last
        // byte of 0 is a padding length neither PKCS5 nor ISO 10126 allows.
        byte[] badlyPadded = raw.doFinal(new byte[16]);
        cbc.init(Cipher.DECRYPT_MODE, KEY, iv);
        assertThrows(BadPaddingException.class, () -> cbc.doFinal(badlyPadded));
        Cipher iso = Cipher.getInstance("AES/CBC/ISO10126Padding", "LunaProvider");
        iso.init(Cipher.DECRYPT_MODE, KEY, iv);
        assertThrows(BadPaddingException.class, () -> iso.doFinal(badlyPadded));
    }
}

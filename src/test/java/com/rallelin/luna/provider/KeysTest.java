/*
 * Moves keys onto the token and checks they behave like their software originals. Wrapping is
 * checked against plain AES encryption for a token key and for a software key, and unwrapped keys
 * are compared by what they encrypt. Secret and PBKDF2 keys are translated or injected. RSA, DSA
 * and EC private keys are injected, or parsed from PKCS#8, and sign through LunaProvider with the
 * JDK verifying.
 */
package com.rallelin.luna.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSessionManager;
import com.rallelin.luna.TestSupport;
import com.rallelin.luna.X509.AsnPrivateKeyInfo;
import com.rallelin.luna.provider.key.LunaKey;
import com.rallelin.luna.provider.key.LunaKeyRsa;
import com.rallelin.luna.provider.key.LunaSecretKey;
import com.rallelin.luna.provider.key.LunaSecretKeyPBE;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeysTest {

    @BeforeEach
    void setUp() {
        TestSupport.login();
    }

    private static SecretKeySpec aesKey(int seed) {
        byte[] value = new byte[16];
        // Adding nanoTime to the seed gives new keys each run; the different seeds keep the two
        // keys in one case apart.
        new Random(seed + System.nanoTime()).nextBytes(value);
        return new SecretKeySpec(value, "AES");
    }

    private static byte[] encrypt(Key key, byte[] data) throws Exception {
        // LunaKey objects go to LunaProvider and software keys to SunJCE, so equal output from the
        // two providers means the keys hold the same value.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", key instanceof LunaKey ? "LunaProvider" : "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    @Test
    void wrapAndUnwrapTokenAndSoftwareKeys() throws Exception {
        SecretKeySpec kek = aesKey(1);
        SecretKeySpec target = aesKey(2);
        LunaSecretKey kekOnToken = LunaSecretKey.InjectSecretKey(kek);

        // A token key, wrapped on the HSM
        Cipher wrap = Cipher.getInstance("AES/ECB/NoPadding", "LunaProvider");
        wrap.init(Cipher.WRAP_MODE, kekOnToken);
        byte[] wrapped = wrap.wrap(LunaSecretKey.InjectSecretKey(target));
        // Wrapping with AES/ECB/NoPadding gives the same bytes as encrypting the 16-byte target
        // key with kek in software.
        assertArrayEquals(encrypt(kek, target.getEncoded()), wrapped);

        // A software key, wrapped by encrypting its encoding
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", "LunaProvider");
        // No IV is given for wrapping, so one is made and later read with getIV for the JDK
        // unwrap.
        cbc.init(Cipher.WRAP_MODE, kekOnToken);
        // The wrap hands back the one session it takes, which is the next one handed out
        LunaSession session = LunaSessionManager.getSession(1);
        int sessionHandle = session.GetSessionHandle();
        session.Free();
        byte[] softWrapped = cbc.wrap(target);
        session = LunaSessionManager.getSession(1);
        assertEquals(sessionHandle, session.GetSessionHandle());
        session.Free();
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.UNWRAP_MODE, kek, new IvParameterSpec(cbc.getIV()));
        // SecretKeySpec equality compares algorithm and key bytes, so the JDK unwrap must yield
        // the target exactly.
        assertEquals(target, jdk.unwrap(softWrapped, "AES", Cipher.SECRET_KEY));

        // Both unwrap to token keys that cipher as the original does
        byte[] block = new byte[16];
        Cipher unwrap = Cipher.getInstance("AES/ECB/NoPadding", "LunaProvider");
        unwrap.init(Cipher.UNWRAP_MODE, kekOnToken);
        Key unwrapped = unwrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        assertTrue(unwrapped instanceof LunaSecretKey);
        assertArrayEquals(encrypt(target, block), encrypt(unwrapped, block));
        // Unwrapping reuses cbc's own parameters, which carry the IV made during the wrap.
        cbc.init(Cipher.UNWRAP_MODE, kekOnToken, cbc.getParameters());
        assertArrayEquals(encrypt(target, block), encrypt(cbc.unwrap(softWrapped, "AES", Cipher.SECRET_KEY), block));

        // The assertion passes if any of getInstance, init or wrap throws; CFB8 does not support
        // wrapping here.
        assertThrows(UnsupportedOperationException.class, () -> {
            Cipher cfb = Cipher.getInstance("AES/CFB8/NoPadding", "LunaProvider");
            cfb.init(Cipher.WRAP_MODE, kekOnToken);
            cfb.wrap(target);
        });
    }

    @Test
    void secretAndPbeKeysOntoTheToken() throws Exception {
        SecretKeySpec software = aesKey(3);
        SecretKey translated = SecretKeyFactory.getInstance("AES", "LunaProvider").translateKey(software);
        assertTrue(translated instanceof LunaSecretKey);
        assertEquals("AES", translated.getAlgorithm());
        assertEquals(128, ((LunaKey) translated).getKeySize());
        // The translated key gives no encoding, so it is compared by what it encrypts.
        assertNull(translated.getEncoded());
        assertArrayEquals(encrypt(software, new byte[16]), encrypt(translated, new byte[16]));
        // A DESede key is refused by the AES factory.
        assertThrows(InvalidKeyException.class, () -> SecretKeyFactory.getInstance("AES", "LunaProvider")
            .translateKey(new SecretKeySpec(new byte[24], "DESede")));

        PBEKeySpec spec = new PBEKeySpec("password".toCharArray(), new byte[8], 1000, 128);
        // The PBKDF2 key is derived in software by the JDK, then injected.
        PBEKey pbe = (PBEKey) SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec);
        LunaSecretKeyPBE onToken = LunaSecretKeyPBE.InjectPBEKey(pbe, null);
        assertEquals("PBKDF2WithHmacSHA256", onToken.getAlgorithm());
        assertEquals(4L, onToken.GetKeyClass());
        // 128 matches the key length asked of PBEKeySpec.
        assertEquals(128, onToken.getKeySize());
    }

    @Test
    void privateKeysOntoTheTokenSignThere() throws Exception {
        String[][] kinds = {{"RSA", "SHA256withRSA"}, {"DSA", "SHA1withDSA"}, {"EC", "SHA256withECDSA"}};
        for (String[] kind : kinds) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(kind[0]);
            // Only DSA is given a size, 1024 bits; RSA and EC use the generator's default.
            if (kind[0].equals("DSA")) {
                generator.initialize(1024);
            }
            KeyPair pair = generator.generateKeyPair();
            PrivateKey onToken = LunaKey.InjectPrivateKey(pair.getPrivate());
            // Every injected private key reports key class 3.
            assertEquals(3L, ((LunaKey) onToken).GetKeyClass());
            assertEquals(kind[0], onToken.getAlgorithm());
            assertTrue(verifies(kind[1], onToken, pair));
        }

        // An EC key given as PKCS#8
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp384r1"));
        KeyPair pair = ec.generateKeyPair();
        // The PKCS#8 encoding is parsed into a PrivateKey that LunaProvider signs with; the P-384
        // key pairs with SHA384withECDSA.
        PrivateKey fromPkcs8 = new AsnPrivateKeyInfo(pair.getPrivate().getEncoded()).GetKey();
        assertTrue(verifies("SHA384withECDSA", fromPkcs8, pair));

        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        LunaKeyRsa rsaOnToken = (LunaKeyRsa) LunaKey.InjectPrivateKey(rsa.getPrivate());
        // The token RSA key reports the same modulus as the software pair.
        assertEquals(((java.security.interfaces.RSAKey) rsa.getPublic()).getModulus(), rsaOnToken.getModulus());
        // Three arbitrary bytes are refused as key material.
        assertThrows(InvalidKeyException.class, () -> LunaKey.InjectPrivateKey(new byte[] {1, 2, 3}, 3L));
    }

    /**
     * Signs "data" through LunaProvider and verifies with the default JDK provider and the pair's
     * public key; the result goes back so each caller asserts.
     */
    private static boolean verifies(String algorithm, PrivateKey key, KeyPair pair) throws Exception {
        Signature signer = Signature.getInstance(algorithm, "LunaProvider");
        signer.initSign(key);
        signer.update("data".getBytes());
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(pair.getPublic());
        verifier.update("data".getBytes());
        return verifier.verify(signature);
    }
}

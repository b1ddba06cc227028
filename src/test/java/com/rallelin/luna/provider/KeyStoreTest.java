/*
 * Checks the two key store types LunaProvider offers. The Luna type writes its entries to the
 * stream given to store() while keys and certificates stay on the token; LoadKeyStore reads such a
 * stream in a second JVM and prints lines that the parent matches. The same type must refuse
 * corrupt input and public keys, and keep a key entry whose certificate has left the token.
 * Luna1_3 keeps entries on the token, writes back the bytes it was loaded from, and returns the
 * whole certificate chain.
 */
package com.rallelin.luna.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallelin.luna.TestSupport;
import com.rallelin.luna.provider.key.LunaKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeyStoreTest {

    /**
     * One day in milliseconds, the validity span of selfSigned certificates.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @BeforeEach
    void setUp() {
        TestSupport.login();
    }

    private static SecretKeySpec aesKey() {
        byte[] value = new byte[16];
        // Seeded from System.nanoTime, so each call gives a different key.
        new Random(System.nanoTime()).nextBytes(value);
        return new SecretKeySpec(value, "AES");
    }

    private static KeyPair rsaPair() throws Exception {
        return KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    private static LunaCertificateX509 selfSigned(KeyPair pair) throws Exception {
        Date now = new Date();
        // The serial number is the current time in milliseconds, so certificates made at different
        // moments differ in serial.
        return LunaCertificateX509.SelfSign("SHA256withRSA", pair, "CN=Key Store Test", BigInteger.valueOf(now.getTime()),
            now, new Date(now.getTime() + DAY), 0);
    }

    @Test
    void keyStoreMPStoresAndLoadsInANewJvm() throws Exception {
        KeyStore store = KeyStore.getInstance("Luna", "LunaProvider");
        // load(null, null) starts an empty store, which size 0 confirms.
        store.load(null, null);
        assertEquals(0, store.size());

        String id = Long.toString(System.nanoTime());
        SecretKeySpec secret = aesKey();
        KeyPair pair = rsaPair();
        LunaCertificateX509 cert = selfSigned(pair);
        X509Certificate other = TestSupport.jdkCert("EC");
        store.setKeyEntry("secret" + id, secret, null, null);
        store.setKeyEntry("private" + id, pair.getPrivate(), null, new Certificate[] {cert});
        store.setCertificateEntry("cert" + id, other);
        store.setCertificateEntry("dropped" + id, TestSupport.jdkCert("DSA"));
        store.deleteEntry("dropped" + id);

        Set<String> aliases = new TreeSet<>(Set.of("secret" + id, "private" + id, "cert" + id));
        assertEquals(aliases, new TreeSet<>(Collections.list(store.aliases())));
        assertEquals(3, store.size());
        assertTrue(store.isKeyEntry("secret" + id));
        assertTrue(store.isCertificateEntry("cert" + id));
        assertFalse(store.containsAlias("dropped" + id));
        assertEquals("cert" + id, store.getCertificateAlias(other));
        // A key entry's certificate maps back to the key entry's alias because it is the first
        // certificate of that entry's chain.
        assertEquals("private" + id, store.getCertificateAlias(cert));

        long before = System.currentTimeMillis();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        store.store(saved, null);
        Date created = store.getCreationDate("private" + id);
        // before is read ahead of store(), so the creation date is no earlier than the store call.
        assertTrue(created.getTime() >= before && created.getTime() <= System.currentTimeMillis());

        java.io.File file = java.io.File.createTempFile("luna", ".keystore");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(saved.toByteArray());
        }
        // A fresh JVM shares no state with this one, so what it reports comes from the file and
        // the token alone.
        String output = TestSupport.runJvm(LoadKeyStore.class, file.getPath(), id);
        assertTrue(output.contains("size=3"), output);
        // The secret is compared by its encryption of a zero block, since a token key can give
        // null from getEncoded, as KeysTest checks.
        assertTrue(output.contains("secret=" + hex(encryptBlock(secret))), output);
        assertTrue(output.contains("chain=1 " + cert.getSubjectX500Principal().getName()), output);
        assertTrue(output.contains("cert=" + other.getSubjectX500Principal().getName()), output);
        assertTrue(output.contains("signature verifies=" + true), output);
    }

    /** Loads a stored key store in a new JVM and prints what it holds. */
    public static class LoadKeyStore {
        public static void main(String[] args) throws Exception {
            Security.addProvider(new LunaProvider());
            // The new JVM has no login, so it registers the provider and logs in with 1 and
            // TestSupport.PIN before loading.
            com.rallelin.luna.LunaSlotManager.getInstance().login(1, TestSupport.PIN);
            KeyStore store = KeyStore.getInstance("Luna", "LunaProvider");
            try (FileInputStream in = new FileInputStream(args[0])) {
                store.load(in, null);
            }
            String id = args[1];
            System.out.println("size=" + store.size());
            System.out.println("secret=" + hex(encryptBlock(store.getKey("secret" + id, null))));
            Certificate[] chain = store.getCertificateChain("private" + id);
            System.out.println("chain=" + chain.length + " " + ((X509Certificate) chain[0]).getSubjectX500Principal().getName());
            System.out.println("cert=" + ((X509Certificate) store.getCertificate("cert" + id)).getSubjectX500Principal().getName());
            Signature signer = Signature.getInstance("SHA256withRSA", "LunaProvider");
            // Signs with the loaded token key through LunaProvider and verifies with the JDK using
            // the chain's first certificate, so true ties the loaded key to the loaded chain.
            signer.initSign((java.security.PrivateKey) store.getKey("private" + id, null));
            signer.update(new byte[3]);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(chain[0].getPublicKey());
            verifier.update(new byte[3]);
            System.out.println("signature verifies=" + verifier.verify(signer.sign()));
        }
    }

    static byte[] encryptBlock(Key key) throws Exception {
        // A LunaKey goes to LunaProvider and any other key to SunJCE; with ECB, no padding and one
        // zero block, equal output means equal key values.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", key instanceof LunaKey ? "LunaProvider" : "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(new byte[16]);
    }

    static String hex(byte[] bytes) {
        // Signum 1 reads the bytes as a positive number; leading zero bytes vanish from the hex,
        // but alike on both sides, so comparisons still hold.
        return new BigInteger(1, bytes).toString(16);
    }

    @Test
    void keyStoreMPRefusesCorruptFilesAndUnknownAliases() throws Exception {
        KeyStore store = KeyStore.getInstance("Luna", "LunaProvider");
        // Bytes that are not a stored key store fail with IOException, and the same store then
        // still loads empty.
        assertThrows(IOException.class, () -> store.load(new ByteArrayInputStream("not a key store".getBytes()), null));
        store.load(null, null);
        assertNull(store.getKey("no such alias", null));
        assertNull(store.getCertificate("no such alias"));
        // A public key is refused as a key entry.
        assertThrows(java.security.KeyStoreException.class,
            () -> store.setKeyEntry("public", rsaPair().getPublic(), null, null));
    }

    @Test
    void keyStoreMPKeepsKeyEntriesThroughMissingOrRefusedCertificates() throws Exception {
        KeyStore store = KeyStore.getInstance("Luna", "LunaProvider");
        store.load(null, null);
        String id = Long.toString(System.nanoTime());
        KeyPair pair = rsaPair();
        store.setKeyEntry("private" + id, pair.getPrivate(), null, new Certificate[] {selfSigned(pair)});
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Saved while the entry still has its certificate; the reload below reads these bytes.
        store.store(saved, null);

        // A set refused for its key class leaves the entry it would replace
        assertThrows(java.security.KeyStoreException.class,
            () -> store.setKeyEntry("private" + id, LunaKey.InjectPublicKey(pair.getPublic()), null, null));
        assertTrue(store.containsAlias("private" + id));

        // Its certificate gone from the token, the entry loads with the key alone and stores again
        ((LunaCertificateX509) store.getCertificate("private" + id)).DestroyCert();
        KeyStore reloaded = KeyStore.getInstance("Luna", "LunaProvider");
        reloaded.load(new ByteArrayInputStream(saved.toByteArray()), null);
        // The chain comes back empty, not null, and getKey still yields a LunaKey.
        assertEquals(0, reloaded.getCertificateChain("private" + id).length);
        assertTrue(reloaded.getKey("private" + id, null) instanceof LunaKey);
        // Storing a store loaded this way must not fail on the missing certificate.
        reloaded.store(new ByteArrayOutputStream(), null);
    }

    @Test
    void keyStore1_3KeepsEntriesOnTheToken() throws Exception {
        KeyStore store = KeyStore.getInstance("Luna1_3", "LunaProvider");
        // Luna1_3 accepts arbitrary bytes at load; the same bytes come back from store at the end.
        store.load(new ByteArrayInputStream("passed through".getBytes()), null);
        String id = Long.toString(System.nanoTime());
        SecretKeySpec secret = aesKey();
        KeyPair pair = rsaPair();
        LunaCertificateX509 cert = selfSigned(pair);
        X509Certificate issuer = TestSupport.jdkCert("RSA");
        store.setKeyEntry("s" + id, secret, null, null);
        // The chain holds the self-signed certificate and a second JDK certificate; both must come
        // back from getCertificateChain in that order.
        store.setKeyEntry("p" + id, pair.getPrivate(), null, new Certificate[] {cert, issuer});
        store.setCertificateEntry("c" + id, TestSupport.jdkCert("DSA"));

        assertTrue(Collections.list(store.aliases()).containsAll(Set.of("s" + id, "p" + id, "c" + id)));
        // A name with the --cert0 suffix must not appear among the aliases.
        assertFalse(Collections.list(store.aliases()).contains("p" + id + "--cert0"));
        assertTrue(store.isKeyEntry("s" + id));
        assertTrue(store.isKeyEntry("p" + id));
        assertTrue(store.isCertificateEntry("c" + id));
        assertArrayEquals(encryptBlock(secret), encryptBlock(store.getKey("s" + id, null)));
        Certificate[] chain = store.getCertificateChain("p" + id);
        assertEquals(2, chain.length);
        assertArrayEquals(issuer.getEncoded(), chain[1].getEncoded());
        assertArrayEquals(cert.getEncoded(), store.getCertificate("p" + id).getEncoded());
        assertEquals("p" + id, store.getCertificateAlias(cert));
        assertTrue(store.getCreationDate("s" + id).getTime() <= System.currentTimeMillis());

        store.deleteEntry("p" + id);
        assertFalse(store.containsAlias("p" + id));
        // After the delete, no token object is found under the p<id>--cert1 alias either.
        assertNull(com.rallelin.luna.LunaTokenObject.LocateObjectByAlias("p" + id + "--cert1"));
        // Unlike the Luna type, whose unknown aliases give null, a deleted alias here makes getKey
        // throw UnrecoverableKeyException.
        assertThrows(UnrecoverableKeyException.class, () -> store.getKey("p" + id, null));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, null);
        assertEquals("passed through", out.toString());
    }
}

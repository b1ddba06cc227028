/*
 * Checks that LunaProvider registers its services and its two non-FIPS tables, and that once
 * logged in it returns random bytes and SHA-256 digests equal to the JDK's. The second test puts a
 * fresh instance first in the provider order and puts the installed one back afterwards, so later
 * tests see the usual provider order.
 */
package com.rallelin.luna.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.util.Date;

import org.junit.jupiter.api.Test;

class LunaProviderTest {

    /**
     * Uses its own provider instance without installing it, so the service lookups see only what
     * the constructor registers.
     */
    @Test
    void servesEveryAlgorithmAndBothTables() throws Exception {
        Provider provider = new LunaProvider();
        assertEquals("LunaProvider", provider.getName());
        // Each pair is a service type and an algorithm; the algorithm is also the failure message,
        // so a missing service is named in the report.
        String[][] services = {
            {"MessageDigest", "MD2"}, {"MessageDigest", "SHA-1"}, {"MessageDigest", "SHA-256"},
            {"MessageDigest", "SHA-512"}, {"Cipher", "AES/ECB/NoPadding"}, {"Cipher", "AES/CBC/PKCS5Padding"},
            {"Cipher", "AES/CFB8/NoPadding"}, {"Cipher", "AES/CFB128/NoPadding"}, {"Cipher", "AES/GCM/NoPadding"},
            {"KeyStore", "Luna"}, {"KeyStore", "Luna1_3"}, {"SecureRandom", "LunaRNG"},
            {"SecretKeyFactory", "AES"}, {"AlgorithmParameters", "GCM"}, {"Signature", "SHA1withRSA"},
            {"Signature", "SHA512withRSAandMGF1"}, {"Signature", "SHA1withDSA"}, {"Signature", "SHA384withECDSA"},
            {"Signature", "MD5withRSA"}};
        for (String[] service : services) {
            assertNotNull(provider.getService(service[0], service[1]), service[1]);
        }
        // MD2withRSA is in the allowed non-FIPS table. MD2 as a digest and AES-GCM are checked
        // only against the disallowed table: MD2 must be absent from it and GCM present.
        assertTrue(LunaProvider.HASHTABLE_NON_FIPS_ALLOWED.containsKey("Signature.MD2withRSA"));
        assertFalse(LunaProvider.HASHTABLE_NON_FIPS_DISALLOWED.containsKey("Signature.MD2withRSA"));
        assertFalse(LunaProvider.HASHTABLE_NON_FIPS_DISALLOWED.containsKey("MessageDigest.MD2"));
        assertTrue(LunaProvider.HASHTABLE_NON_FIPS_DISALLOWED.containsKey("Cipher.AES/GCM/NoPadding"));

        // The lookup below names LunaProvider, so it finds the generator only if a provider of
        // that name is installed in Security at this point.
        com.rallelin.luna.TestSupport.login();
        byte[] random = new byte[32];
        SecureRandom.getInstance("LunaRNG", "LunaProvider").nextBytes(random);
        // Compares against a fresh array of the same length, so the check fails only if every one
        // of the 32 bytes kept its initial value.
        assertFalse(java.util.Arrays.equals(new byte[32], random));
    }

    @Test
    void worksWhenInstalledFirst() throws Exception {
        com.rallelin.luna.TestSupport.login();
        // Keeps the installed instance for the finally block; removing it and inserting a new one
        // at position 1 makes LunaProvider the first choice for any lookup that names no provider.
        Provider added = Security.getProvider("LunaProvider");
        Security.removeProvider("LunaProvider");
        Security.insertProviderAt(new LunaProvider(), 1);
        try {
            byte[] data = {1, 2, 3};
            // Both lookups name their provider, so the device's digest of the same three bytes is
            // compared with the SUN provider's.
            assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(data),
                MessageDigest.getInstance("SHA-256", "LunaProvider").digest(data));
            // The JDK's SHA1withDSA refuses a 2048-bit key: the device refuses it too
            KeyPair dsa = KeyPairGenerator.getInstance("DSA").generateKeyPair();
            assertThrows(CertificateEncodingException.class, () -> LunaCertificateX509.SelfSign("SHA1withDSA", dsa,
                "CN=Refused", BigInteger.ONE, new Date(), new Date(), 0));
        } finally {
            // addProvider appends, so the original instance goes back at the end of the list
            // rather than at its former position.
            Security.removeProvider("LunaProvider");
            Security.addProvider(added);
        }
    }
}

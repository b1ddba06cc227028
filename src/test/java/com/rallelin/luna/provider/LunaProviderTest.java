package com.rallelin.luna.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Provider;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class LunaProviderTest {

    @Test
    void servesEveryAlgorithmAndBothTables() throws Exception {
        Provider provider = new LunaProvider();
        assertEquals("LunaProvider", provider.getName());
        String[][] services = {
            {"MessageDigest", "MD2"}, {"MessageDigest", "SHA-1"}, {"MessageDigest", "SHA256"},
            {"MessageDigest", "SHA-512"}, {"Cipher", "AES/ECB/NoPadding"}, {"Cipher", "AES/CBC/PKCS5Padding"},
            {"Cipher", "AES/CFB8/NoPadding"}, {"Cipher", "AES/CFB/NoPadding"}, {"Cipher", "AES/GCM/NoPadding"},
            {"KeyStore", "Luna"}, {"KeyStore", "Luna1_3"}, {"SecureRandom", "LunaRNG"},
            {"SecretKeyFactory", "AES"}, {"AlgorithmParameters", "GCM"}, {"Signature", "SHA1withRSA"},
            {"Signature", "SHA512withRSAandMGF1"}, {"Signature", "SHA1withDSA"}, {"Signature", "SHA384withECDSA"},
            {"Signature", "MD5withRSA"}};
        for (String[] service : services) {
            assertNotNull(provider.getService(service[0], service[1]), service[1]);
        }
        assertTrue(LunaProvider.HASHTABLE_NON_FIPS_ALLOWED.containsKey("Signature.MD2withRSA"));
        assertFalse(LunaProvider.HASHTABLE_NON_FIPS_DISALLOWED.containsKey("Signature.MD2withRSA"));
        assertFalse(LunaProvider.HASHTABLE_NON_FIPS_DISALLOWED.containsKey("MessageDigest.MD2"));
        assertTrue(LunaProvider.HASHTABLE_NON_FIPS_DISALLOWED.containsKey("Cipher.AES/GCM/NoPadding"));

        com.rallelin.luna.TestSupport.login();
        byte[] random = new byte[32];
        SecureRandom.getInstance("LunaRNG", "LunaProvider").nextBytes(random);
        assertFalse(java.util.Arrays.equals(new byte[32], random));
    }
}

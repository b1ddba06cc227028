/*
 * Registers the provider's JCA services as entries that map an algorithm name to an implementation
 * class name. A static block fills two tables through put: one holds every service and the other
 * only the services marked FIPS-allowed. The constructor installs the full table. The SHA-family
 * signature entries are generated in a loop, one each for RSA, RSA with MGF1 and ECDSA per hash.
 */
package com.rallelin.luna.provider;

import java.security.Provider;
import java.util.Hashtable;

/**
 * The Luna JCA provider. Every service runs on the HSM.
 * <P>
 * LunaSlotManager swaps the provider's entries between the two tables below when a FIPS-mode slot
 * logs in or out: in FIPS mode the non-FIPS algorithms are withdrawn.
 */
public class LunaProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * Implementations are named as strings, so a misspelt class name shows up only when the JCA
     * loads that service, not at compile time.
     */
    private static final String PACKAGE = "com.rallelin.luna.provider.";

    /**
     * The trailing $ makes each entry a nested class of LunaSignature; for example,
     * "SHA256withRSA" names LunaSignature$SHA256withRSA.
     */
    private static final String SIGNATURE = PACKAGE + "signature.LunaSignature$";

    /** Every service, for when no FIPS-mode slot is logged in. */
    public static final Hashtable<Object, Object> HASHTABLE_NON_FIPS_ALLOWED = new Hashtable<>();

    /** The services allowed in FIPS mode. */
    public static final Hashtable<Object, Object> HASHTABLE_NON_FIPS_DISALLOWED = new Hashtable<>();

    static {
        put(true, "MessageDigest.SHA-1", PACKAGE + "digest.LunaDigestSHA1");
        put(true, "MessageDigest.SHA-224", PACKAGE + "digest.LunaDigestSHA224");
        put(true, "MessageDigest.SHA-256", PACKAGE + "digest.LunaDigestSHA256");
        put(true, "MessageDigest.SHA-384", PACKAGE + "digest.LunaDigestSHA384");
        put(true, "MessageDigest.SHA-512", PACKAGE + "digest.LunaDigestSHA512");
        // MD2 is the only digest left out of the FIPS table.
        put(false, "MessageDigest.MD2", PACKAGE + "digest.LunaDigestMD2");

        put(true, "Cipher.AES/ECB/NoPadding", PACKAGE + "cipher.LunaCipherAESEcb");
        put(true, "Cipher.AES/CBC/NoPadding", PACKAGE + "cipher.LunaCipherAESCbc");
        // Other paddings of CBC, such as ISO10126Padding, are set on the unpadded cipher
        put(true, "Cipher.AES/CBC", PACKAGE + "cipher.LunaCipherAESCbc");
        put(true, "Cipher.AES/CBC/PKCS5Padding", PACKAGE + "cipher.LunaCipherAESCbcPad");
        put(true, "Cipher.AES/CFB8/NoPadding", PACKAGE + "cipher.LunaCipherAESCfb8");
        put(true, "Cipher.AES/CFB128/NoPadding", PACKAGE + "cipher.LunaCipherAESCfb128");
        put(true, "Cipher.AES/GCM/NoPadding", PACKAGE + "cipher.LunaCipherAESGcm");

        put(true, "KeyStore.Luna", PACKAGE + "LunaKeyStoreMP");
        put(true, "KeyStore.Luna1_3", PACKAGE + "LunaKeyStore1_3");

        put(true, "SecureRandom.LunaRNG", PACKAGE + "LunaSecureRandom");
        put(true, "SecretKeyFactory.AES", PACKAGE + "key.LunaSecretKeyFactory");
        put(true, "AlgorithmParameters.GCM", PACKAGE + "param.LunaGcmParameters");

        // MD2withRSA and MD5withRSA go only into the full table; every other signature registered
        // here is also FIPS-allowed.
        put(false, "Signature.MD2withRSA", SIGNATURE + "MD2withRSA");
        put(false, "Signature.MD5withRSA", SIGNATURE + "MD5withRSA");
        // Five hashes times three schemes give 15 signature entries, all marked FIPS-allowed.
        for (String hash : new String[] {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512"}) {
            put(true, "Signature." + hash + "withRSA", SIGNATURE + hash + "withRSA");
            put(true, "Signature." + hash + "withRSAandMGF1", SIGNATURE + hash + "withRSAandMGF1");
            put(true, "Signature." + hash + "withECDSA", SIGNATURE + hash + "withECDSA");
        }
        put(true, "Signature.SHA1withDSA", SIGNATURE + "SHA1withDSA");
    }

    /**
     * Every entry goes into the full table, and FIPS-allowed entries also go into the restricted
     * table, so as filled here the restricted table is a subset of the full one.
     */
    private static void put(final boolean fipsAllowed, final String key, final String value) {
        HASHTABLE_NON_FIPS_ALLOWED.put(key, value);
        if (fipsAllowed) {
            HASHTABLE_NON_FIPS_DISALLOWED.put(key, value);
        }
    }

    public LunaProvider() {
        super("LunaProvider", "1.0", "Luna JCA provider: digests, AES ciphers, signatures, key stores and "
            + "random numbers on the HSM");
        // putAll copies the entries at construction, so later changes to the static tables reach
        // this provider only if they are copied in again.
        putAll(HASHTABLE_NON_FIPS_ALLOWED);
    }
}

/*
 * Checks the ASN.1 classes against the JDK's own encoders and parsers. Certificates made by
 * keytool must decode to the JDK's field values and re-encode to identical bytes. Names and times
 * must encode as DER and decode back, and public keys must round-trip through
 * SubjectPublicKeyInfo. Algorithm identifiers must map names to OIDs and back, explicit EC
 * parameters must survive a round trip, and malformed input must raise AsnDecodingException or
 * AsnEncodingException.
 */
package com.rallelin.luna.X509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallelin.luna.TestSupport;

import java.security.AlgorithmParameters;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.interfaces.DHPublicKey;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class Asn1Test {

    @Test
    void jdkCertificatesDecodeAndEncodeBack() throws Exception {
        for (String algorithm : new String[] {"RSA", "DSA", "EC"}) {
            X509Certificate jdk = TestSupport.jdkCert(algorithm);
            AsnCertificate cert = new AsnCertificate(jdk.getEncoded());
            // Re-encoding must give the same bytes, since the signature covers the TBS bytes
            // exactly as encoded.
            assertArrayEquals(jdk.getEncoded(), cert.getEncoded());
            AsnTBSCertificate tbs = cert.GetTbsCertificate();
            assertEquals(jdk.getSerialNumber(), tbs.GetSerialNumber());
            assertEquals(jdk.getSubjectX500Principal(), tbs.GetSubjectDN());
            assertEquals(jdk.getIssuerX500Principal(), tbs.GetIssuerDN());
            assertEquals(jdk.getNotBefore(), tbs.GetNotBefore());
            assertEquals(jdk.getNotAfter(), tbs.GetNotAfter());
            // GetVersion gives the version number 3, not the value 2 that a v3 certificate
            // encodes.
            assertEquals(3, tbs.GetVersion());
            assertEquals(jdk.getPublicKey(), tbs.GetSubjectKey());
            assertEquals(jdk.getSigAlgName(), cert.GetSignatureAlgorithmId().GetAlgorithm());
            assertEquals(2, tbs.GetBasicConstraints());
            assertEquals(jdk.getExtendedKeyUsage(), tbs.GetExtKeyUsage());
            boolean[] keyUsage = tbs.GetKeyUsage();
            // Arrays.copyOf cuts the JDK's key-usage array, or pads it with false, to the decoded
            // length before comparing.
            assertArrayEquals(Arrays.copyOf(jdk.getKeyUsage(), keyUsage.length), keyUsage);
            assertArrayEquals(jdk.getSignature(), cert.GetSignature());

            // Built afresh from its parts, the TBS certificate encodes as the JDK's parts say
            AsnTBSCertificate rebuilt = new AsnTBSCertificate(jdk.getPublicKey(), tbs.GetSignatureAlgId(),
                jdk.getSubjectX500Principal().getName(), jdk.getIssuerX500Principal().getName(),
                jdk.getSerialNumber(), jdk.getNotBefore(), jdk.getNotAfter());
            // The rebuilt TBS is checked field by field after reparsing, not against the JDK's
            // bytes.
            AsnTBSCertificate reparsed = new AsnTBSCertificate(rebuilt.getEncoded());
            assertEquals(jdk.getPublicKey(), reparsed.GetSubjectKey());
            assertEquals(jdk.getNotAfter(), reparsed.GetNotAfter());
            assertEquals(jdk.getSubjectX500Principal(), reparsed.GetSubjectDN());
        }
    }

    @Test
    void namesAndTimes() {
        // The DN string from getName must encode to the JDK's bytes, and decoding them from offset
        // 0 over their full length gives an equal principal.
        X500Principal principal = new X500Principal("CN=Name Test, OU=Unit, O=Example, C=GB");
        AsnName name = new AsnName(principal.getName());
        assertArrayEquals(principal.getEncoded(), name.getEncoded());
        byte[] encoded = name.getEncoded();
        assertEquals(principal, new AsnName(encoded, 0, encoded.length).GetName());

        // GetInstance picks tag 0x17 (UTCTime) for the first instant and 0x18 (GeneralizedTime)
        // for the later one, which has a four-digit year and a trailing Z.
        Date utc = new Date(1700000000000L);
        Date generalized = new Date(3000000000000L);
        AsnTime utcTime = AsnTime.GetInstance(utc);
        AsnTime generalizedTime = AsnTime.GetInstance(generalized);
        assertEquals(0x17, utcTime.getEncoded()[0]);
        assertEquals(0x18, generalizedTime.getEncoded()[0]);
        assertEquals("20650124052000Z", new String(generalizedTime.getValue()));
        assertEquals(utc, new AsnUTCTime(utcTime.getEncoded()).GetDate());
        assertEquals(generalized, new AsnGeneralizedTime(generalizedTime.getEncoded()).GetDate());
        // A GeneralizedTime holding only two characters is refused.
        assertThrows(AsnDecodingException.class, () -> new AsnGeneralizedTime(new byte[] {0x18, 2, '2', '0'}));

        // UTCTime runs through 2049 in UTC, whatever the default time zone
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // A zone ahead of UTC would shift the boundary if local time were used. The finally block
        // restores the zone for later tests.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // The last second UTCTime can hold still gets a two-digit year. One second later,
            // 2524608000000, switches to GeneralizedTime.
            assertEquals("491231235959Z", new String(AsnTime.GetInstance(new Date(2524607999000L)).getValue()));
            assertEquals(0x18, AsnTime.GetInstance(new Date(2524608000000L)).getEncoded()[0]);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    void publicKeysRoundTripThroughSubjectPublicKeyInfo() throws Exception {
        // DH, DSA and EC keys carry their domain parameters in the algorithm identifier, so each
        // case pairs a key with parameters from the matching helper. RSA's parameter is an ASN.1
        // NULL.
        KeyPairGenerator dh = KeyPairGenerator.getInstance("DH");
        dh.initialize(2048);
        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA");
        dsa.initialize(1024);
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp521r1"));
        DSAPublicKey dsaKey = (DSAPublicKey) dsa.generateKeyPair().getPublic();
        ECPublicKey ecKey = (ECPublicKey) ec.generateKeyPair().getPublic();
        DHPublicKey dhKey = (DHPublicKey) dh.generateKeyPair().getPublic();
        Object[][] cases = {
            {KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic(), new AsnNull()},
            {dsaKey, AsnDsaPublicKey.EncodeAlgorithmParameters(dsaKey)},
            {dhKey, AsnDhPublicKey.EncodeAlgorithmParameters(dhKey)},
            {ecKey, AsnEcdsaPublicKey.EncodeAlgorithmParameters(ecKey.getParams())}};
        for (Object[] c : cases) {
            PublicKey key = (PublicKey) c[0];
            // Encoding must match the JDK's getEncoded exactly, and decoding the JDK's bytes must
            // give an equal key that encodes the same. The algorithm name labels any failure.
            assertArrayEquals(key.getEncoded(), new AsnSubjectPublicKeyInfo(key, (AsnBase) c[1]).getEncoded(),
                key.getAlgorithm());
            PublicKey decoded = new AsnSubjectPublicKeyInfo(key.getEncoded()).GetKey();
            assertEquals(key, decoded, key.getAlgorithm());
            assertArrayEquals(key.getEncoded(), decoded.getEncoded(), key.getAlgorithm());
        }
    }

    @Test
    void algorithmIdentifiersByNameAndOid() throws Exception {
        // These identifiers keep their NULL parameter, so decoding returns the same name and
        // re-encoding the same bytes.
        String[] withNull = {"SHA1withRSA", "SHA224withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA",
            "MD2withRSA", "MD5withRSA", "MD2", "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "RSA"};
        // For ECDSA and DSA signatures the NULL passed in is dropped, leaving a one-element
        // sequence holding only the OID.
        String[] withoutParameters = {"SHA1withECDSA", "SHA224withECDSA", "SHA256withECDSA", "SHA384withECDSA",
            "SHA512withECDSA", "SHA1withDSA"};
        for (String name : withNull) {
            byte[] encoded = AsnAlgorithmIdentifier.GetInstance(name, new AsnNull()).getEncoded();
            AsnAlgorithmIdentifier decoded = AsnAlgorithmIdentifier.DecodeAlgId(encoded, 0, encoded.length);
            assertEquals(name, decoded.GetAlgorithm());
            assertArrayEquals(encoded, decoded.getEncoded());
        }
        for (String name : withoutParameters) {
            byte[] encoded = AsnAlgorithmIdentifier.GetInstance(name, new AsnNull()).getEncoded();
            assertEquals(name, AsnAlgorithmIdentifier.DecodeAlgId(encoded, 0, encoded.length).GetAlgorithm());
            assertEquals(1, new AsnSequence(encoded).GetSequenceSize(), name);
        }
        // Decoded directly, the identifiers take their own encodings, with the parameters absent
        byte[] sha256 = AsnAlgorithmIdentifier.GetInstance("SHA256withECDSA", new AsnNull()).getEncoded();
        assertArrayEquals(sha256, new AsnAlgorithmIdentifierSHA256withECDSA(sha256).getEncoded());
        byte[] sha512 = AsnAlgorithmIdentifier.GetInstance("SHA512withECDSA", new AsnNull()).getEncoded();
        assertArrayEquals(sha512, new AsnAlgorithmIdentifierSHA512withECDSA(sha512).getEncoded());

        // PSS parameters with SHA-384 and salt 48 must survive encode and decode, and the JDK's
        // RSASSA-PSS AlgorithmParameters must read the same digest and salt from them.
        AsnAlgorithmIdentifier pss = AsnAlgorithmIdentifier.GetInstance("SHA384withRSAandMGF1",
            new AsnAlgorithmIdentifierParametersRSAandPSS("SHA384", 48));
        byte[] encoded = pss.getEncoded();
        // DecodeAlgId returns the PSS subclass for this OID, or the cast fails.
        AsnAlgorithmIdentifierRSAandPSS decoded = (AsnAlgorithmIdentifierRSAandPSS) AsnAlgorithmIdentifier
            .DecodeAlgId(encoded, 0, encoded.length);
        assertEquals("SHA384withRSAandMGF1", decoded.GetAlgorithm());
        assertTrue(decoded.getHashAlgorithmOID().Equals(AsnOID.idSHA384));
        assertEquals(48, decoded.getSaltValue().GetIntValue());
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("RSASSA-PSS");
        jdk.init(decoded.GetParameters().getEncoded());
        PSSParameterSpec spec = jdk.getParameterSpec(PSSParameterSpec.class);
        assertEquals("SHA-384", spec.getDigestAlgorithm());
        assertEquals(48, spec.getSaltLength());
    }

    @Test
    void explicitEcParametersRoundTrip() throws Exception {
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("EC");
        jdk.init(new ECGenParameterSpec("secp256r1"));
        // The JDK expands the named curve into explicit curve, generator, order and cofactor, and
        // each part must survive encoding and decoding.
        ECParameterSpec spec = jdk.getParameterSpec(ECParameterSpec.class);
        byte[] encoded = new AsnEcParameters(spec).getEncoded();
        ECParameterSpec decoded = new AsnEcParameters(new AsnSequence(encoded)).getEcParameterSpec();
        assertEquals(spec.getCurve(), decoded.getCurve());
        assertEquals(spec.getGenerator(), decoded.getGenerator());
        assertEquals(spec.getOrder(), decoded.getOrder());
        assertEquals(spec.getCofactor(), decoded.getCofactor());
    }

    /**
     * The short sequence declares 3 content bytes, inside which an INTEGER claims 5 bytes when
     * only 1 is present.
     */
    @Test
    void malformedEncodingsAreRefused() throws Exception {
        // Wrong tag
        assertThrows(AsnDecodingException.class, () -> new AsnInteger(new AsnNull().getEncoded()));
        // An element that runs past the end of its sequence
        assertThrows(AsnDecodingException.class, () -> new AsnSequence(new byte[] {0x30, 3, 2, 5, 1}));
        // An algorithm identifier with too many elements, and one with an unknown OID
        AsnBase[] three = {new AsnOID(AsnOID.idSHA1), new AsnNull(), new AsnNull()};
        // An algorithm identifier holds at most an OID and one parameter, so three elements are
        // refused.
        byte[] tooLong = new AsnSequence(three).getEncoded();
        assertThrows(AsnDecodingException.class, () -> AsnAlgorithmIdentifier.DecodeAlgId(tooLong, 0, tooLong.length));
        byte[] unknown = new AsnSequence(new AsnBase[] {new AsnOID("1.2.3.4")}).getEncoded();
        assertThrows(AsnDecodingException.class, () -> AsnAlgorithmIdentifier.DecodeAlgId(unknown, 0, unknown.length));
        // Extra elements after a SubjectPublicKeyInfo's key
        byte[] rsaKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
        // The JDK's RSA encoding splits into the algorithm identifier and the key bit string, and
        // a NULL appended after them must be refused.
        AsnBase[] items = new AsnSequence(rsaKey).GetSequence();
        byte[] extra = new AsnSequence(new AsnBase[] {items[0], items[1], new AsnNull()}).getEncoded();
        assertThrows(AsnDecodingException.class, () -> new AsnSubjectPublicKeyInfo(extra));
        // A non-numeric arc fails while encoding the OID, so the error is AsnEncodingException.
        assertThrows(AsnEncodingException.class, () -> new AsnOID("1.x.3"));
    }
}

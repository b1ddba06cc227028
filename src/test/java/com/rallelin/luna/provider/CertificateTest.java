/*
 * Exercises LunaCertificateX509 against JDK certificates and on the token, logging in before each
 * case. One case wraps JDK-made RSA, DSA and EC certificates and requires every X509Certificate
 * getter to match the JDK's answer. Another persists a certificate under an alias, finds it again
 * by alias and by handle, and destroys it. The last signs certificates with SelfSign for several
 * algorithms and checks that the JDK's CertificateFactory parses and verifies them and names the
 * same algorithm.
 */
package com.rallelin.luna.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallelin.luna.LunaException;
import com.rallelin.luna.TestSupport;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CertificateTest {

    @BeforeEach
    void setUp() {
        TestSupport.login();
    }

    @Test
    void importedCertificateMatchesTheJdks() throws Exception {
        for (String algorithm : new String[] {"RSA", "DSA", "EC"}) {
            X509Certificate jdk = TestSupport.jdkCert(algorithm);
            LunaCertificateX509 luna = new LunaCertificateX509(jdk);
            assertArrayEquals(jdk.getEncoded(), luna.getEncoded());
            assertArrayEquals(jdk.getTBSCertificate(), luna.getTBSCertificate());
            assertArrayEquals(jdk.getSignature(), luna.getSignature());
            assertEquals(jdk.getSubjectX500Principal(), luna.getSubjectX500Principal());
            assertEquals(jdk.getIssuerX500Principal(), luna.getIssuerX500Principal());
            assertEquals(jdk.getSerialNumber(), luna.getSerialNumber());
            assertEquals(jdk.getNotBefore(), luna.getNotBefore());
            assertEquals(jdk.getNotAfter(), luna.getNotAfter());
            assertEquals(jdk.getVersion(), luna.getVersion());
            assertEquals(jdk.getSigAlgName(), luna.getSigAlgName());
            assertEquals(jdk.getSigAlgOID(), luna.getSigAlgOID());
            assertEquals(jdk.getPublicKey(), luna.getPublicKey());
            assertEquals(jdk.getBasicConstraints(), luna.getBasicConstraints());
            assertEquals(jdk.getExtendedKeyUsage(), luna.getExtendedKeyUsage());
            assertArrayEquals(jdk.getKeyUsage(), luna.getKeyUsage());
            assertEquals(jdk.getCriticalExtensionOIDs(), luna.getCriticalExtensionOIDs());
            assertEquals(jdk.getNonCriticalExtensionOIDs(), luna.getNonCriticalExtensionOIDs());
            assertArrayEquals(jdk.getExtensionValue("2.5.29.37"), luna.getExtensionValue("2.5.29.37"));
            // An extension the certificate does not carry gives null, not an empty array.
            assertNull(luna.getExtensionValue("1.2.3.4"));
            assertNull(luna.getIssuerUniqueID());
            assertNull(luna.getSubjectUniqueID());
            assertFalse(luna.hasUnsupportedCriticalExtension());
            luna.checkValidity();
            // Long.MAX_VALUE / 2 milliseconds lies far past the notAfter of these certificates, so
            // validity checked at that date must fail as expired.
            assertThrows(CertificateExpiredException.class, () -> luna.checkValidity(new Date(Long.MAX_VALUE / 2)));
            // Verifying with the JDK certificate's own public key succeeds, so the certificates
            // from jdkCert are signed by the key they carry.
            luna.verify(jdk.getPublicKey());
        }
    }

    @Test
    void locatePersistAndDestroy() throws Exception {
        LunaCertificateX509 cert = new LunaCertificateX509(TestSupport.jdkCert("RSA"));
        assertFalse(cert.IsCertPersistent());
        // The System.nanoTime suffix keeps the alias apart from objects left on the token by
        // earlier runs.
        String alias = "certificate-" + System.nanoTime();
        long before = System.currentTimeMillis();
        cert.MakePersistent(alias);
        assertTrue(cert.IsCertPersistent());
        // The persist date may not be earlier than the moment recorded just before MakePersistent.
        assertTrue(cert.GetDateMadePersistent().getTime() >= before);

        LunaCertificateX509 byAlias = LunaCertificateX509.LocateCertByAlias(alias);
        assertArrayEquals(cert.getEncoded(), byAlias.getEncoded());
        // Locating by the persisted certificate's handle returns the same instance the alias
        // lookup made, not just an equal one.
        assertSame(byAlias, LunaCertificateX509.LocateCertByHandle(cert.GetCertHandle()));
        assertNull(LunaCertificateX509.LocateCertByAlias("no such certificate"));

        cert.DestroyCert();
        assertNull(LunaCertificateX509.LocateCertByAlias(alias));
        // Once destroyed, the object has no handle to give, and asking for one throws.
        assertThrows(LunaException.class, cert::GetCertHandle);

        // A located certificate stands for its own token object: after re-import, and under two aliases
        new LunaCertificateX509(TestSupport.jdkCert("RSA")).MakePersistent(alias);
        new LunaCertificateX509(TestSupport.jdkCert("RSA")).MakePersistent(alias + "B");
        // Each alias is destroyed through its own located certificate; both lookups then come back
        // null, so destroying one did not remove or hide the other.
        LunaCertificateX509.LocateCertByAlias(alias + "B").DestroyCert();
        LunaCertificateX509.LocateCertByAlias(alias).DestroyCert();
        assertNull(LunaCertificateX509.LocateCertByAlias(alias));
        assertNull(LunaCertificateX509.LocateCertByAlias(alias + "B"));
    }

    @Test
    void selfSignedCertificatesVerify() throws Exception {
        Date from = new Date();
        // 40 years in milliseconds, about 1.26e12; the L keeps the product a long, since it would
        // overflow an int.
        Date to = new Date(from.getTime() + 40L * 365 * 24 * 3600 * 1000);
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        KeyPair rsaPair = rsa.generateKeyPair();
        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA");
        // Only DSA gets an explicit size here; RSA keeps its generator default and EC takes a
        // named curve.
        dsa.initialize(1024);
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        Object[][] cases = {
            {"SHA256withRSA", rsaPair}, {"SHA384withRSAandMGF1", rsaPair},
            {"SHA1withDSA", dsa.generateKeyPair()}, {"SHA256withECDSA", ec.generateKeyPair()}};
        for (Object[] c : cases) {
            KeyPair pair = (KeyPair) c[1];
            LunaCertificateX509 cert = LunaCertificateX509.SelfSign((String) c[0], pair, "CN=Self Signed, O=Test",
                BigInteger.valueOf(42), from, to, 32);
            // Parsing the encoding with the JDK's X.509 factory shows SelfSign writes a
            // certificate the JDK accepts.
            X509Certificate parsed = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
            parsed.verify(pair.getPublic());
            cert.verify(pair.getPublic());
            cert.verify(parsed.getPublicKey());
            // Compared in whole seconds because X.509 validity times carry no milliseconds, so the
            // fraction in to is lost in the encoding.
            assertEquals(to.getTime() / 1000, parsed.getNotAfter().getTime() / 1000);
            String name = parsed.getSigAlgName();
            // The JDK names a PSS signature RSASSA-PSS; the digest is read from its parameters to
            // rebuild the case name, so SHA-384 becomes SHA384withRSAandMGF1.
            if (name.equals("RSASSA-PSS")) {
                AlgorithmParameters pss = AlgorithmParameters.getInstance(name);
                pss.init(parsed.getSigAlgParams());
                name = pss.getParameterSpec(PSSParameterSpec.class).getDigestAlgorithm().replace("-", "") + "withRSAandMGF1";
            }
            assertEquals(c[0], name);
        }

        // The default algorithm for an RSA key pair, and a key that does not match
        LunaCertificateX509 cert = LunaCertificateX509.SelfSign(rsaPair, "CN=Default", BigInteger.ONE, from, to);
        // SelfSign without an algorithm picks SHA1withRSA for an RSA key pair.
        assertEquals("SHA1withRSA", cert.getSigAlgName());
        KeyPair wrong = rsa.generateKeyPair();
        // A freshly generated RSA key did not sign this certificate, so verify throws
        // SignatureException.
        assertThrows(SignatureException.class, () -> cert.verify(wrong.getPublic()));
        // SHA1withRSAandMGF1 with 20 as the last argument is refused as an encoding failure.
        assertThrows(CertificateEncodingException.class, () -> LunaCertificateX509.SelfSign("SHA1withRSAandMGF1",
            rsaPair, "CN=Refused", BigInteger.ONE, from, to, 20));
    }
}

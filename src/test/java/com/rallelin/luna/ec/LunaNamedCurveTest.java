/*
 * Checks that the named-curve table answers lookups by OID, alias, bit size and numeric id with
 * one shared instance per curve, and that its curves agree with the parameters the JDK builds for
 * the same names. A second case generates a JDK key on secp384r1 and round-trips its public point
 * through the utility encoders, both the raw form and the wrapped form read back by decodePoint.
 */
package com.rallelin.luna.ec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.rallelin.luna.X509.AsnOID;

import java.security.AlgorithmParameters;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import org.junit.jupiter.api.Test;

class LunaNamedCurveTest {

    /**
     * Builds the JDK's own ECParameterSpec for a curve name through AlgorithmParameters, as the
     * reference the table is compared against.
     */
    private static ECParameterSpec jdkSpec(String name) throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(name));
        return parameters.getParameterSpec(ECParameterSpec.class);
    }

    @Test
    void namedCurvesByOidNameSizeAndId() throws Exception {
        LunaNamedCurve p256 = LunaNamedCurve.getECParameterSpec("1.2.840.10045.3.1.7");
        assertEquals("secp256r1", p256.getName());
        // assertSame rather than assertEquals: every lookup route must hand back the very object
        // found by OID.
        assertSame(p256, LunaNamedCurve.getECParameterSpec("NIST P-256"));
        assertSame(p256, LunaNamedCurve.getECParameterSpec(256));
        assertSame(p256, LunaNamedCurve.getECParameterSpecById(1));
        assertEquals("secp384r1", LunaNamedCurve.getECParameterSpec(384).getName());
        assertEquals("secp521r1", LunaNamedCurve.getECParameterSpecById(3).getName());
        // The curve's encoding is compared byte for byte with the encoded OID, so a named curve
        // encodes as its identifier.
        assertArrayEquals(new AsnOID("1.3.132.0.35").getEncoded(), LunaNamedCurve.getECParameterSpec("P-521").getEncoded());
        assertNull(LunaNamedCurve.getECParameterSpec("no such curve"));

        for (String name : new String[] {"secp256r1", "secp384r1", "secp521r1"}) {
            ECParameterSpec jdk = jdkSpec(name);
            LunaNamedCurve curve = LunaNamedCurve.getNamedCurve(jdk);
            assertEquals(name, curve.getName());
            assertEquals(jdk.getCurve(), curve.getCurve());
            assertEquals(jdk.getGenerator(), curve.getGenerator());
            assertEquals(jdk.getOrder(), curve.getOrder());
            assertEquals(name, LunaECUtils.getCurveCommonName(jdk));
            assertEquals(curve.getObjectIdentifier().toString(), LunaECUtils.getCurveName(jdk));
        }
    }

    @Test
    void pointsEncodeAndDecode() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
        byte[] raw = LunaECUtils.encodePointNoAsn(key.getW(), key.getParams().getCurve());
        // 97 is 1 + 2 * 48: a leading format byte, then the x and y coordinates of the 384-bit
        // curve at 48 bytes each; the leading 4 marks the uncompressed form.
        assertEquals(97, raw.length);
        assertEquals(4, raw[0]);
        assertFalse(LunaECUtils.isCompressed(raw));
        byte[] wrapped = LunaECUtils.encodePoint(key.getW(), key.getParams().getCurve());
        assertEquals(key.getW(), LunaECUtils.decodePoint(wrapped, key.getParams().getCurve()));
    }
}

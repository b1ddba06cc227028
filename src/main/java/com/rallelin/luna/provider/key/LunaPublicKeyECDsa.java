/*
 * Holds an EC public point and its curve in memory, decoding the point from a DER OCTET STRING
 * against the curve when the key is built. The curve comes either as a parameter spec or as an
 * encoded named-curve OID looked up in LunaNamedCurve. getEncoded rebuilds a SubjectPublicKeyInfo
 * on each call, and equality compares those encodings with any other Key.
 */
package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaException;
import com.rallelin.luna.X509.AsnEcdsaPublicKey;
import com.rallelin.luna.X509.AsnOID;
import com.rallelin.luna.X509.AsnSubjectPublicKeyInfo;
import com.rallelin.luna.ec.LunaECUtils;
import com.rallelin.luna.ec.LunaNamedCurve;

import java.security.Key;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * An EC public key decoded from a certificate or SubjectPublicKeyInfo.
 */
public class LunaPublicKeyECDsa implements ECPublicKey {

    private static final long serialVersionUID = 1L;

    private final ECPoint mW;

    private final ECParameterSpec mParams;

    /**
     * @param encodedPoint the point inside a DER OCTET STRING
     * @param params the curve
     */
    public LunaPublicKeyECDsa(final byte[] encodedPoint, final ECParameterSpec params) {
        mParams = params;
        // Decoding needs only the curve from params.
        mW = LunaECUtils.decodePoint(encodedPoint, params.getCurve());
    }

    /**
     * @param encodedPoint the point inside a DER OCTET STRING
     * @param encodedCurveOid the DER encoding of a named curve's OID
     */
    public LunaPublicKeyECDsa(final byte[] encodedPoint, final byte[] encodedCurveOid) {
        this(encodedPoint, namedCurve(encodedCurveOid));
    }

    private static ECParameterSpec namedCurve(final byte[] encodedCurveOid) {
        // The OID is turned into dotted-string form for the curve lookup. An OID with no known
        // curve throws LunaException instead of leaving the key without parameters.
        final String oid = new AsnOID(encodedCurveOid).GetOIDAsString();
        final ECParameterSpec spec = LunaNamedCurve.getECParameterSpec(oid);
        if (spec == null) {
            throw new LunaException("Unknown named curve " + oid);
        }
        return spec;
    }

    public ECPoint getW() {
        return mW;
    }

    public ECParameterSpec getParams() {
        return mParams;
    }

    public String getAlgorithm() {
        return "EC";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return new AsnSubjectPublicKeyInfo(this, AsnEcdsaPublicKey.EncodeAlgorithmParameters(mParams)).getEncoded();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Key && Arrays.equals(getEncoded(), ((Key) o).getEncoded());
    }

    @Override
    public int hashCode() {
        // Hashes only the point and leaves the curve out.
        return mW.hashCode();
    }
}

/*
 * Holds a DSA public value and its domain parameters in memory and encodes itself as a
 * SubjectPublicKeyInfo on each getEncoded call.
 */
package com.rallelin.luna.provider.key;

import com.rallelin.luna.X509.AsnDsaPublicKey;
import com.rallelin.luna.X509.AsnSubjectPublicKeyInfo;

import java.math.BigInteger;
import java.security.Key;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.util.Arrays;

/**
 * A DSA public key decoded from a certificate or SubjectPublicKeyInfo.
 */
public class LunaPublicKeyDsa implements DSAPublicKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger mY;

    private final DSAParameterSpec mParams;

    public LunaPublicKeyDsa(final BigInteger y, final BigInteger p, final BigInteger q, final BigInteger g) {
        mY = y;
        // p, q and g are kept as one DSAParameterSpec, which also serves as the DSAParams that
        // getParams returns.
        mParams = new DSAParameterSpec(p, q, g);
    }

    public BigInteger getY() {
        return mY;
    }

    public DSAParams getParams() {
        return mParams;
    }

    public String getAlgorithm() {
        return "DSA";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return new AsnSubjectPublicKeyInfo(this, AsnDsaPublicKey.EncodeAlgorithmParameters(this)).getEncoded();
    }

    @Override
    public boolean equals(final Object o) {
        // Equality is by encoding against any Key, so a matching key from another provider is
        // equal too. Both encodings are rebuilt for every comparison.
        return o instanceof Key && Arrays.equals(getEncoded(), ((Key) o).getEncoded());
    }

    @Override
    public int hashCode() {
        return mY.hashCode();
    }
}

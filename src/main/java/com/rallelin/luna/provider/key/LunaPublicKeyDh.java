/*
 * Holds a Diffie-Hellman public value and group in memory and encodes itself as a
 * SubjectPublicKeyInfo on each getEncoded call. Equality compares those encodings with any other
 * Key.
 */
package com.rallelin.luna.provider.key;

import com.rallelin.luna.X509.AsnDhPublicKey;
import com.rallelin.luna.X509.AsnSubjectPublicKeyInfo;

import java.math.BigInteger;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * A Diffie-Hellman public key decoded from a SubjectPublicKeyInfo.
 */
public class LunaPublicKeyDh implements DHPublicKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger mY;

    private final DHParameterSpec mParams;

    /**
     * @param l the private value length, 0 if not given
     */
    public LunaPublicKeyDh(final BigInteger y, final BigInteger p, final BigInteger g, final int l) {
        mY = y;
        // p, g and l are kept together as one DHParameterSpec, which getParams hands out as the
        // same object.
        mParams = new DHParameterSpec(p, g, l);
    }

    public BigInteger getY() {
        return mY;
    }

    public DHParameterSpec getParams() {
        return mParams;
    }

    public String getAlgorithm() {
        return "DH";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return new AsnSubjectPublicKeyInfo(this, AsnDhPublicKey.EncodeAlgorithmParameters(this)).getEncoded();
    }

    @Override
    public boolean equals(final Object o) {
        // Any Key with the same encoding is equal, including one from another provider; a Key
        // whose getEncoded gives null never matches.
        return o instanceof Key && Arrays.equals(getEncoded(), ((Key) o).getEncoded());
    }

    @Override
    public int hashCode() {
        return mY.hashCode();
    }
}

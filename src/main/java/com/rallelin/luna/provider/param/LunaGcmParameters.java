/*
 * Holds one LunaGcmParameterSpec, set by either init path, and derives every spec and encoding
 * from it, so an init must come before any getter. The DER path carries only the IV and tag
 * length. The AAD therefore survives only a LunaGcmParameterSpec init followed by the "Luna"
 * encoding.
 */
package com.rallelin.luna.provider.param;

import com.rallelin.luna.X509.AsnBase;
import com.rallelin.luna.X509.AsnInteger;
import com.rallelin.luna.X509.AsnOctetString;
import com.rallelin.luna.X509.AsnSequence;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * AlgorithmParameters "GCM". It takes a LunaGcmParameterSpec or a GCMParameterSpec and hands
 * back either, or the IV alone. The standard encoding is the DER GCMParameters
 * SEQUENCE { aes-nonce OCTET STRING, aes-ICVlen INTEGER } (RFC 5084); the "Luna" encoding is the
 * one the HSM takes: IV length and IV, AAD length and AAD, tag bits, as big-endian ints and bytes.
 */
public class LunaGcmParameters extends AlgorithmParametersSpi {

    private LunaGcmParameterSpec mSpec;

    @Override
    protected void engineInit(final AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        if (spec instanceof LunaGcmParameterSpec) {
            mSpec = (LunaGcmParameterSpec) spec;
        } else if (spec instanceof GCMParameterSpec) {
            final GCMParameterSpec gcm = (GCMParameterSpec) spec;
            // A GCMParameterSpec has no AAD, so the stored spec gets an empty one.
            mSpec = new LunaGcmParameterSpec(gcm.getIV(), null, gcm.getTLen());
        } else {
            throw new InvalidParameterSpecException("GCM parameters required");
        }
    }

    @Override
    protected void engineInit(final byte[] encoded) throws IOException {
        try {
            final AsnSequence seq = new AsnSequence(encoded);
            final byte[] iv = ((AsnOctetString) seq.GetItem(0)).GetOctetString();
            // The DER INTEGER counts bytes while the spec counts bits. A missing length defaults
            // to 12 bytes, which is 96 bits, and 16 bytes becomes 128 bits.
            final int tagBytes = seq.GetSequenceSize() > 1 ? ((AsnInteger) seq.GetItem(1)).GetIntValue() : 12;
            mSpec = new LunaGcmParameterSpec(iv, null, tagBytes * 8);
        } catch (final RuntimeException e) {
            throw new IOException("Invalid GCM parameter encoding", e);
        }
    }

    @Override
    protected void engineInit(final byte[] encoded, final String format) throws IOException {
        // The format is ignored, so every format, "Luna" included, is parsed as DER.
        engineInit(encoded);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(final Class<T> type)
            throws InvalidParameterSpecException {
        // The types are checked in this order, so asking for a supertype such as
        // AlgorithmParameterSpec gets the stored LunaGcmParameterSpec itself.
        if (type.isAssignableFrom(LunaGcmParameterSpec.class)) {
            return (T) mSpec;
        } else if (type.isAssignableFrom(GCMParameterSpec.class)) {
            return (T) new GCMParameterSpec(mSpec.getTagBits(), mSpec.getIV());
        } else if (type.isAssignableFrom(IvParameterSpec.class)) {
            return (T) new IvParameterSpec(mSpec.getIV());
        }
        throw new InvalidParameterSpecException("Unsupported parameter specification " + type.getName());
    }

    @Override
    protected byte[] engineGetEncoded() {
        // Bits go back to bytes, so 128 bits becomes 16; the AAD is not part of this encoding.
        final AsnBase[] items = {AsnOctetString.ConstructOctetString(mSpec.getIV()),
            new AsnInteger(mSpec.getTagBits() / 8)};
        return new AsnSequence(items).getEncoded();
    }

    @Override
    protected byte[] engineGetEncoded(final String format) throws IOException {
        // Any format other than "Luna", null included, gives the DER encoding.
        if (!"Luna".equals(format)) {
            return engineGetEncoded();
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        final byte[] iv = mSpec.getIV();
        final byte[] aad = mSpec.getAAD();
        // The layout is a 4-byte IV length, the IV, a 4-byte AAD length, the AAD, then 4-byte tag
        // bits. A 12-byte IV with no AAD and a 128-bit tag makes 24 bytes.
        out.writeInt(iv.length);
        out.write(iv);
        out.writeInt(aad.length);
        out.write(aad);
        out.writeInt(mSpec.getTagBits());
        return bytes.toByteArray();
    }

    @Override
    protected String engineToString() {
        return "GCM parameters (" + mSpec.getIV().length + "-byte IV, " + mSpec.getTagBits() + "-bit tag)";
    }
}

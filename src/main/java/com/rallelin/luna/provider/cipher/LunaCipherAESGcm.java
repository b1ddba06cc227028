/*
 * Runs AES in GCM mode on the HSM by supplying GCM parameters before the shared LunaCipher setup.
 * That setup encodes the parameters in the Luna format and passes them to the HSM when the
 * operation opens. Every engineInit overload first sets mAlgParams, either from the caller or from
 * defaults holding a fresh random nonce, and then calls the three-argument base engineInit. Output
 * sizing adds the tag length to the pending input, and the base update uses this sizing for this
 * mechanism instead of rounding to whole blocks.
 */
package com.rallelin.luna.provider.cipher;

import com.rallelin.luna.LunaException;
import com.rallelin.luna.provider.param.LunaGcmParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher implementation for AES in GCM mode on the HSM.
 * <p>
 * Default parameters use a random 12-byte IV and a 128-bit tag. Key wrapping and
 * unwrapping are not supported.
 */
public class LunaCipherAESGcm
        extends LunaCipher {
    // == Class constants ==

    private static final int DEFAULT_IV_SIZE = 12;

    private static final int DEFAULT_TAG_BITS = 128;

    // == Methods ==

    public LunaCipherAESGcm() {
        // Multipart operation is allowed and parameters use the Luna encoding rather than the
        // standard one. The base update checks for this mechanism number to skip its block
        // rounding.
        super(2147483932L, "AES", "NoPadding", 16, false, false);
    }

    @Override
    protected int engineGetOutputSize(final int inputLen) {
        // Without parameters, the size assumes the default tag.
        int tagBits = DEFAULT_TAG_BITS;

        // The tag length comes from the current parameters; a parameter object that cannot yield a
        // LunaGcmParameterSpec makes sizing fail with LunaException.
        if (mAlgParams != null) {
            try {
                final LunaGcmParameterSpec gcmSpec = mAlgParams.getParameterSpec(LunaGcmParameterSpec.class);
                tagBits = gcmSpec.getTagBits();
            } catch (final InvalidParameterSpecException e) {
                throw new LunaException(e);
            }
        }

        // Tag bits round up to whole bytes: 10 cached and 20 new bytes with a 96-bit tag give 30 +
        // 12 = 42, while a 100-bit tag would add 13.
        return bytesCached + inputLen + (tagBits + 7) / 8;
    }

    @Override
    protected void engineInit(int opMode, final Key key, final AlgorithmParameterSpec spec,
            final SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException,
            ProviderException {
        if (spec == null) {
            setDefaultParams(opMode);
        } else {
            try {
                // The caller's spec is wrapped in a fresh Luna GCM parameter object; a spec of the
                // wrong kind becomes InvalidAlgorithmParameterException.
                mAlgParams = AlgorithmParameters.getInstance("GCM", "LunaProvider");
                mAlgParams.init(spec);
            } catch (final NoSuchAlgorithmException e) {
                throw new LunaException("GCM parameter type not found", e);
            } catch (final NoSuchProviderException e) {
                throw new LunaException("LunaProvider not found", e);
            } catch (final InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("GCM parameters required", e);
            }
        }

        // Parameters must be set before this call, because the base init encodes mAlgParams into
        // the bytes the HSM operation is opened with.
        super.engineInit(opMode, key, random);
    }

    @Override
    protected void engineInit(int opMode, final Key key, final AlgorithmParameters params,
            final SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException,
            ProviderException {
        if (params == null) {
            setDefaultParams(opMode);
        } else {
            try {
                // Check that the parameters are of the correct type
                params.getParameterSpec(LunaGcmParameterSpec.class);
                // The caller's own parameter object is kept, rather than a new one built from its
                // spec.
                mAlgParams = params;
            } catch (final InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("GCM parameters required", e);
            }
        }

        super.engineInit(opMode, key, random);
    }

    @Override
    protected void engineInit(int opMode, final Key key, final SecureRandom random)
            throws InvalidKeyException {
        // This overload always replaces any earlier parameters with new defaults, so a decrypt
        // init reaching it is refused by setDefaultParams.
        setDefaultParams(opMode);
        super.engineInit(opMode, key, random);
    }

    private void setDefaultParams(final int opMode) throws InvalidKeyException {
        // Decrypting or unwrapping needs the nonce and tag length used when encrypting, so
        // defaults are refused for those modes.
        if (opMode != Cipher.ENCRYPT_MODE && opMode != Cipher.WRAP_MODE) {
            throw new InvalidKeyException("Algorithm parameters required for mode " + opMode);
        }

        try {
            mAlgParams = AlgorithmParameters.getInstance("GCM", "LunaProvider");

            // Each call draws a new 12-byte nonce from the shared LunaRNG generator instead of
            // keeping the previous one.
            final byte[] nonce = new byte[DEFAULT_IV_SIZE];
            rand.nextBytes(nonce);
            mAlgParams.init(new LunaGcmParameterSpec(nonce, null, DEFAULT_TAG_BITS));
        } catch (final NoSuchAlgorithmException e) {
            throw new LunaException("GCM parameter type not found", e);
        } catch (final NoSuchProviderException e) {
            throw new LunaException("LunaProvider not found", e);
        } catch (final InvalidParameterSpecException e) {
            throw new InvalidKeyException("Unable to set default GCm parameters", e);
        }
    }

    @Override
    protected byte[] engineWrap(final Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Key engineUnwrap(
            final byte[] wrappedKey,
            final String algorithm,
            final int keyType)
            throws InvalidKeyException, ProviderException {
        throw new UnsupportedOperationException();
    }
}

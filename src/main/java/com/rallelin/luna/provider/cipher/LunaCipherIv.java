/*
 * Adds IV handling to LunaCipher for modes that need one. Each of the three engineInit forms
 * reduces its input to an IvParameterSpec or null and passes it to setIv. Only after that does it
 * call the superclass engineInit with the key. setIv checks or creates the IV and records it in
 * mAlgParams as AlgorithmParameters for the key algorithm.
 */
package com.rallelin.luna.provider.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base for the cipher modes that take an IV. Encrypting without an IV makes a random one, which
 * engineGetIV and engineGetParameters then hand back; decrypting requires one.
 */
public class LunaCipherIv extends LunaCipher {

    private final String mKeyAlgorithm;

    public LunaCipherIv(final long mechType, final String keyAlgorithm, final String padding, final int blockSize) {
        super(mechType, keyAlgorithm, padding, blockSize, false, true);
        // Kept separately because setIv needs the algorithm name for
        // AlgorithmParameters.getInstance.
        mKeyAlgorithm = keyAlgorithm;
    }

    @Override
    protected void engineInit(final int opMode, final Key key, final SecureRandom random) throws InvalidKeyException {
        try {
            // With no parameters, encrypt and wrap get a random IV and every other mode fails.
            // That failure is rethrown as InvalidKeyException because this engineInit form may
            // throw only that.
            setIv(opMode, null);
        } catch (final InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        // The IV is settled before super.engineInit, so a missing or bad IV fails before the key
        // reaches the superclass.
        super.engineInit(opMode, key, random);
    }

    @Override
    protected void engineInit(final int opMode, final Key key, final AlgorithmParameterSpec spec,
            final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // A null spec is allowed and handled like the key-only form; any other spec type is
        // rejected before the cast below.
        if (spec != null && !(spec instanceof IvParameterSpec)) {
            throw new InvalidAlgorithmParameterException("IvParameterSpec required");
        }
        setIv(opMode, (IvParameterSpec) spec);
        super.engineInit(opMode, key, random);
    }

    @Override
    protected void engineInit(final int opMode, final Key key, final AlgorithmParameters params,
            final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec spec = null;
        if (params != null) {
            try {
                // This fails when params carry no IV-style spec, for example parameters made for
                // another mode, and the failure is reported as InvalidAlgorithmParameterException.
                spec = params.getParameterSpec(IvParameterSpec.class);
            } catch (final InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("IV parameters required", e);
            }
        }
        setIv(opMode, spec);
        super.engineInit(opMode, key, random);
    }

    /**
     * Sets mAlgParams from the IV, or from a random IV when encrypting or wrapping without one.
     */
    private void setIv(final int opMode, IvParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (spec == null) {
            if (opMode != Cipher.ENCRYPT_MODE && opMode != Cipher.WRAP_MODE) {
                throw new InvalidAlgorithmParameterException("An IV is required for mode " + opMode);
            }
            // A generated IV is exactly one block long; for example, 16 bytes when mBlockSize is
            // 16, as for AES.
            final byte[] iv = new byte[mBlockSize];
            rand.nextBytes(iv);
            spec = new IvParameterSpec(iv);
        } else if (spec.getIV().length != mBlockSize) {
            throw new InvalidAlgorithmParameterException("IV must be " + mBlockSize + " bytes long");
        }
        try {
            // mAlgParams is built from whichever IV will be used, random or supplied. It needs an
            // AlgorithmParameters implementation registered under mKeyAlgorithm; a missing one is
            // reported as InvalidAlgorithmParameterException.
            mAlgParams = AlgorithmParameters.getInstance(mKeyAlgorithm);
            mAlgParams.init(spec);
        } catch (final NoSuchAlgorithmException | InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException("Unable to set IV parameters", e);
        }
    }
}

/*
 * Base for ECB-mode ciphers on the HSM. It fixes the padding name to "NoPadding" and refuses any
 * IV or other parameters, so every init reaches the superclass's key-and-random init alone.
 */
package com.rallelin.luna.provider.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Base for ECB ciphers: no padding and no IV, so parameters are refused.
 */
public class LunaCipherIvEcb extends LunaCipher {

    public LunaCipherIvEcb(final long mechType, final String keyAlgorithm, final int blockSize) {
        super(mechType, keyAlgorithm, "NoPadding", blockSize, false, true);
    }

    /**
     * Any non-null spec, even an empty one, fails before the key is looked at; a null spec goes on
     * to the three-argument superclass init.
     */
    @Override
    protected void engineInit(final int opMode, final Key key, final AlgorithmParameterSpec spec,
            final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (spec != null) {
            throw new InvalidAlgorithmParameterException("ECB mode takes no parameters");
        }
        super.engineInit(opMode, key, random);
    }

    /**
     * Same rule as the spec overload: only null parameters are accepted.
     */
    @Override
    protected void engineInit(final int opMode, final Key key, final AlgorithmParameters params,
            final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("ECB mode takes no parameters");
        }
        super.engineInit(opMode, key, random);
    }
}

/*
 * Turns AES SecretKeySpecs and other software AES keys into keys held on the token and passes
 * token keys through unchanged. Key specs can't be read back out.
 */
package com.rallelin.luna.provider.key;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * SecretKeyFactory "AES": puts software AES keys on the token as LunaSecretKeys.
 */
public class LunaSecretKeyFactory extends SecretKeyFactorySpi {

    private static final String ALGORITHM = "AES";

    @Override
    protected SecretKey engineGenerateSecret(final KeySpec spec) throws InvalidKeySpecException {
        // A SecretKeySpec is itself a SecretKey, so it goes straight to engineTranslateKey. Any
        // key error comes back as InvalidKeySpecException with the cause kept.
        if (!(spec instanceof SecretKeySpec)) {
            throw new InvalidKeySpecException("SecretKeySpec required");
        }
        try {
            return engineTranslateKey((SecretKeySpec) spec);
        } catch (final InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(final SecretKey key, final Class<?> keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("Keys on the token cannot be extracted");
    }

    @Override
    protected SecretKey engineTranslateKey(final SecretKey key) throws InvalidKeyException {
        // The algorithm check ignores case, so "aes" passes. A LunaSecretKey is returned as it is,
        // with no copy made on the token.
        if (key == null || !ALGORITHM.equalsIgnoreCase(key.getAlgorithm())) {
            throw new InvalidKeyException(ALGORITHM + " key required");
        }
        if (key instanceof LunaSecretKey) {
            return key;
        }
        return LunaSecretKey.InjectSecretKey(key);
    }
}

/*
 * A secret key on the token, with a helper that creates such a key in the default slot from a
 * software SecretKey's encoding.
 */
package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaTokenObject;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A secret key held on the HSM.
 */
public class LunaSecretKey extends LunaKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    LunaSecretKey(final LunaTokenObject object) {
        super(object);
    }

    /**
     * Puts a software secret key on the token.
     *
     * @return the key on the token, in the default slot
     */
    public static LunaSecretKey InjectSecretKey(final SecretKey key) throws InvalidKeyException {
        // Created with object class 4, which fromObject turns into a LunaSecretKey, so the cast
        // holds for any key it wraps.
        return (LunaSecretKey) createKey(4L, GetKeyType(key.getAlgorithm()), key.getEncoded());
    }
}

/*
 * Puts a password-based key's encoding on the token as a generic secret. It then rewraps the
 * resulting object so that getAlgorithm reports a chosen JCA name instead of one derived from the
 * token's key type.
 */
package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaTokenObject;

import java.security.InvalidKeyException;

import javax.crypto.interfaces.PBEKey;

/**
 * A secret key derived from a password, held on the HSM as a generic secret with the JCA name
 * of the software key it came from.
 */
public class LunaSecretKeyPBE extends LunaSecretKey {

    private static final long serialVersionUID = 1L;

    private final String mAlgorithm;

    private LunaSecretKeyPBE(final LunaTokenObject object, final String algorithm) {
        super(object);
        mAlgorithm = algorithm;
    }

    /**
     * @param key the password-based key; its encoding is the key material
     * @param algorithm the algorithm name to report, or null to keep the key's own
     */
    public static LunaSecretKeyPBE InjectPBEKey(final PBEKey key, final String algorithm) throws InvalidKeyException {
        // Key type 0x10 is the same type GetKeyType gives for unknown names. The LunaSecretKey
        // that createKey returns is dropped and only its token object is kept.
        final LunaKey onToken = createKey(4L, 0x10L, key.getEncoded());
        return new LunaSecretKeyPBE(onToken.getTokenObject(), algorithm == null ? key.getAlgorithm() : algorithm);
    }

    @Override
    public String getAlgorithm() {
        return mAlgorithm;
    }
}

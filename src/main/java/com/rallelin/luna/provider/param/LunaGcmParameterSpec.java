/*
 * Holds GCM parameters whose IV and AAD are copied in and copied out, so callers can't change them
 * after construction. A null AAD becomes an empty array, and iv must not be null.
 */
package com.rallelin.luna.provider.param;

import java.security.spec.AlgorithmParameterSpec;

/**
 * GCM parameters for the HSM: the IV, the additional authenticated data and the tag length.
 */
public class LunaGcmParameterSpec implements AlgorithmParameterSpec {

    private final byte[] mIv;

    private final byte[] mAad;

    private final int mTagBits;

    /**
     * @param iv the IV (nonce)
     * @param aad the additional authenticated data, or null for none
     * @param tagBits the tag length in bits
     */
    public LunaGcmParameterSpec(final byte[] iv, final byte[] aad, final int tagBits) {
        mIv = iv.clone();
        mAad = aad == null ? new byte[0] : aad.clone();
        // tagBits is stored as given, with no range check.
        mTagBits = tagBits;
    }

    public byte[] getIV() {
        return mIv.clone();
    }

    public byte[] getAAD() {
        return mAad.clone();
    }

    public int getTagBits() {
        return mTagBits;
    }
}

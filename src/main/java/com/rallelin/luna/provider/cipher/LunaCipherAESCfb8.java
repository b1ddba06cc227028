package com.rallelin.luna.provider.cipher;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher implementation for AES in CFB8 mode on the HSM.
 * <p>
 * CFB modes do not support wrap and unwrap. If these methods are called, an UnsupportedOperationException
 * is thrown.
 */
public class LunaCipherAESCfb8
        extends LunaCipherIv {
    /**
     * Construct the Cipher class to support the specified AES algorithm
     */
    public LunaCipherAESCfb8() {
        // Constructed as NoPadding, then switched to STREAM once super returns. STREAM keeps
        // isUnpaddedBlockCipher false. Output sizes then equal input plus cached bytes instead of
        // being rounded up to 16-byte blocks, and wrapping does not require whole blocks.
        super(2147483928L, "AES", "NoPadding", 16);

        // Mark the cipher as a stream mode
        mPadding = Padding.STREAM;
    }

    /**
     * The CFB modes do not support wrap and unwrap. If this method is called, an UnsupportedOperationException
     * is thrown.
     */
    @Override
    protected byte[] engineWrap(final Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        throw new UnsupportedOperationException("Key wrapping unsupported for CFB mode");
    }

    /**
     * The CFB modes do not support wrap and unwrap. If this method is called, an UnsupportedOperationException
     * is thrown.
     */
    @Override
    protected Key engineUnwrap(
            final byte[] wrappedKey,
            final String algorithm,
            final int keyType)
            throws InvalidKeyException {
        throw new UnsupportedOperationException("Key unwrapping unsupported for CFB mode");
    }
}

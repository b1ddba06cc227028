/*
 * Adds and strips ISO 10126 padding. The add step records the pad length in a field that length()
 * then reports, so length() must follow the add call it refers to.
 */
package com.rallelin.luna.provider.cipher;

import javax.crypto.BadPaddingException;

/**
 * ISO 10126 padding: random bytes up to the block boundary, the last of which gives the pad length.
 */
class LunaPadISO10126 {

    private int mPadLength;

    /**
     * @param bytesCached input bytes already given to the cipher but not yet ciphered, which
     *            count towards the block boundary
     * @return the input followed by the padding, from index 0
     */
    byte[] addISO10126Padding(final byte[] in, final int off, final int len, final int blockSize,
            final int bytesCached) {
        // Pads the cached and new bytes together to a whole block. For example, with block 16, 5
        // cached and 20 new bytes, 25 % 16 = 9, so 7 pad bytes are added; an exact multiple gets a
        // full extra block of 16.
        mPadLength = blockSize - (bytesCached + len) % blockSize;
        final byte[] padded = new byte[len + mPadLength];
        System.arraycopy(in, off, padded, 0, len);
        final byte[] pad = new byte[mPadLength];
        LunaCipher.rand.nextBytes(pad);
        pad[mPadLength - 1] = (byte) mPadLength;
        System.arraycopy(pad, 0, padded, len, mPadLength);
        return padded;
    }

    /**
     * @return the number of pad bytes added by the last addISO10126Padding
     */
    int length() {
        return mPadLength;
    }

    /**
     * @param off where the data starts in buf
     * @return the length of the data without its padding
     */
    int removeISO10126Padding(final byte[] buf, final int off, final int dataLen, final int blockSize)
            throws BadPaddingException {
        // Only the last byte is checked and the random filler is not; empty data yields 0 and so
        // always fails.
        final int pad = dataLen == 0 ? 0 : buf[off + dataLen - 1] & 0xff;
        if (pad < 1 || pad > blockSize || pad > dataLen) {
            throw new BadPaddingException("Invalid ISO 10126 padding");
        }
        return dataLen - pad;
    }
}

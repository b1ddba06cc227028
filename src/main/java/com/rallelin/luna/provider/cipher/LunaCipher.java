package com.rallelin.luna.provider.cipher;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaCryptokiException;
import com.rallelin.luna.LunaException;
import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSessionManager;
import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.provider.key.LunaKey;
import com.rallelin.luna.provider.key.LunaKeyRsa;
import com.rallelin.luna.provider.key.LunaSecretKey;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * <p>This class provides the standard Java interface to the Luna implementation
 * of symmetric and asymmetric ciphers.  Each of the concrete subclasses wraps a
 * specific mixture of encryption mode and padding.</p>
 * <p>Ciphers that must run as a single part accumulate their input and call the
 * single-part cipher on doFinal.  If doFinal is reached without any Update having
 * been processed, the single-part Cipher method is also used.  Otherwise the data
 * is processed as a multipart operation on the HSM.</p>
 */
public abstract class LunaCipher extends CipherSpi {

    // ========================= Type definitions =========================================

    /**
     * Cipher padding values. STREAM marks stream modes such as CFB.
     */
    protected enum Padding {
        /**
         * STREAM has no name in engineSetPadding. Subclasses assign it directly after the
         * constructor returns.
         */
        NONE, ISO10126, OAEP_WITH_SHA1_AND_MGF1, PKCS1, PKCS5, STREAM
    }

    // ========================= Constant declarations ====================================

    // Random generator for IVs and GCM nonces
    protected static final SecureRandom rand;

    // == Static initialization block ==

    static {
        try {
            // The RNG must come from the Luna provider. If it is missing, the class fails to load
            // with an ExceptionInInitializerError wrapping this LunaException, because a static
            // initializer can only throw unchecked exceptions.
            rand = SecureRandom.getInstance("LunaRNG");
        } catch (final NoSuchAlgorithmException e) {
            throw new LunaException("Luna provider not configured", e);
        }
    }

    // == Static cipher output buffer ==

    private final static byte[] SCRATCH_BUFFER = new byte[2048];

    // == Access to Luna HSM and library ==

    private final static LunaSlotManager lsm = LunaSlotManager.getInstance();

    /**
     * The library handle is fetched once, when the class loads, so the slot manager must be usable
     * before LunaCipher is first touched.
     */
    private final static LunaAPI lunaAPI = lsm.getLunaAPI();

    // ========================= Instance data ============================================

    // Which algorithm
    protected long mMechType;

    // Must cipher input complete in a single update call
    private final boolean mMustBeSinglePart;

    // Whether algorithm parameters use the standard encoding rather than the Luna encoding
    protected final boolean mStandardSpec;

    // The kind of key with which this cipher will be used
    private final String keyAlgorithm;

    // == Variables for a single HSM encryption sequence ==

    // Algorithm parameters
    protected AlgorithmParameters mAlgParams;

    // Encoded parameters
    private byte[] encodedParams;

    // Encryption, decryption, wrap, or unwrap
    protected int mOpMode;

    // Cipher operation mode for cipher
    private int mCipherMode;

    // The key this cipher operates with
    protected LunaKey mKey;

    // Size of the key for calculating the number of bytes the accumulator must hold
    protected int keySizeBytes;

    // If actual HSM Cipher operation has been completed by Update
    private boolean mIsMultipart;

    // Holds input data for single-part-only operations
    protected byte[] mAccumulator;

    // Padding mode
    protected Padding mPadding;

    // Block size in bytes, or zero for streaming modes
    protected int mBlockSize;

    // Count of bytes of input that have been presented to the transform but have not been passed
    // to the HSM. This should be zero except leading up to a cipher operation when holding
    // back some bytes in case there is padding.
    protected int bytesCached = 0;

    // == Variables for a HSM multi-part encryption session ==

    // The acquired Luna session
    private LunaSession mSession;

    // == Status flags ==

    // Does the HSM context exist, from our point of view somewhat independently of the Session
    protected boolean mHsmOperationActive;

    // ============================== Instance methods ========================================

    /**
     * Construct a wrapper around a new Luna large-block or single-block cipher.
     *
     * @param mechType The HSM mechanism type
     * @param keyAlgorithm The name of the key algorithm
     * @param standardSpec Whether algorithm parameters use the standard encoding
     */
    public LunaCipher(
            final long mechType,
            final String keyAlgorithm,
            final String padding,
            final int blockSize,
            final boolean singleOnly,
            final boolean standardSpec) {
        mMechType = mechType;

        mBlockSize = blockSize;

        // This choice is fixed for the object's lifetime. It decides whether input is accumulated
        // for one Cipher call or streamed with CipherUpdate.
        mMustBeSinglePart = singleOnly;

        mStandardSpec = standardSpec;

        this.keyAlgorithm = keyAlgorithm;

        // Subclasses that need STREAM overwrite mPadding after this constructor returns, replacing
        // whatever was set here.
        try {
            // An unsupported padding name is ignored here
            engineSetPadding(padding);
        } catch (NoSuchPaddingException e) {}
    }

    /*
     * @see java.lang.Object#finalize()
     */
    @Override
    public void finalize() throws Throwable {
        // Ends any open HSM operation and returns the session. complete() does nothing if no
        // session is held.
        complete();
        super.finalize();
    }

    /**
     * Releases the session and ends any active HSM operation. A second call does nothing, because
     * mSession is left null.
     */
    private void complete() {
        if (mSession != null) {
            try {
                // CipherFinal is skipped while the slot manager is shutting down. The flag is
                // cleared before the call, so a failing CipherFinal is never retried.
                if (mHsmOperationActive && !lsm.isShuttingDown()) {
                    mHsmOperationActive = false;
                    // The output lands in the shared SCRATCH_BUFFER and is discarded. Only the
                    // ending of the HSM operation matters here.
                    lunaAPI.CipherFinal(mCipherMode, mSession.GetSessionHandle(), SCRATCH_BUFFER, 0);
                }
            } finally {
                // This runs even when CipherFinal throws, so the session is always returned.
                mSession.Free();
                mSession = null;
            }
        }
    }

    /**
     * The mode is fixed by the subclass; this call is ignored.
     *
     * @param mode The mode requested
     */
    @Override
    protected void engineSetMode(final String mode) throws NoSuchAlgorithmException {}

    /**
     * Set the padding scheme.
     *
     * @param padding String naming the padding scheme
     * @exception NoSuchPaddingException if padding scheme unknown
     */
    @Override
    protected void engineSetPadding(final String padding)
            throws NoSuchPaddingException {
        // Names are matched case-insensitively. PKCS1 and PKCS1v1_5 are aliases, as are NoPadding
        // and None.
        if (padding.equalsIgnoreCase("PKCS5Padding")) {
            mPadding = Padding.PKCS5;
        } else if (padding.equalsIgnoreCase("PKCS1v1_5") ||
                padding.equalsIgnoreCase("PKCS1")) {
            mPadding = Padding.PKCS1;
        } else if (padding.equalsIgnoreCase("OAEPwithSHA1andMGF1Padding")) {
            mPadding = Padding.OAEP_WITH_SHA1_AND_MGF1;
        } else if (padding.equalsIgnoreCase("ISO10126Padding")) {
            mPadding = Padding.ISO10126;
        } else if (padding.equalsIgnoreCase("NoPadding") || padding.equalsIgnoreCase("None")) {
            mPadding = Padding.NONE;
        } else {
            // A null name throws NullPointerException at the first comparison instead of reaching
            // this line.
            throw new NoSuchPaddingException("Unsupported padding: " + padding);
        }
    }

    /**
     * Returns the IV of this cipher if one was set. A null is returned if no
     * parameters were set or they hold no IV.
     *
     * @return the IV if one was set or a null.
     */
    @Override
    protected byte[] engineGetIV() {
        if (mAlgParams == null) {
            return null;
        }

        try {
            final IvParameterSpec spec = mAlgParams.getParameterSpec(IvParameterSpec.class);
            return spec.getIV();
        } catch (final InvalidParameterSpecException e) {
            return null;
        }
    }

    /**
     * Predict the worst-case output for an update method call with the input
     * length specified:
     * <li>Takes account of any buffered data inside the transform</li>
     * <li>For block ciphers, may calculate the space needed to pad the output to a block multiple</li>
     *
     * @param inputLen The input length.
     * @return The size of the output buffer required.
     */
    @Override
    protected int engineGetOutputSize(final int inputLen) {
        // keySizeBytes is set in engineInit, so this value is only meaningful after init. A
        // 2048-bit key gives 256 for any inputLen.
        if (keyAlgorithm.equals("RSA")) {
            // For RSA, output size is always the same as key size
            return keySizeBytes;
        }
        else {
            // count the number of bytes we will have to process via the HSM
            final int bytesToEncrypt = inputLen + bytesCached;

            // Example with 16-byte blocks: 20 bytes give 32, and exactly 32 bytes give 48 because
            // a whole block of padding is added.
            if (mPadding == Padding.PKCS5 || mPadding == Padding.ISO10126) {
                // padding adds between one and mBlockSize bytes, up to the next block boundary
                return ((bytesToEncrypt / mBlockSize) + 1) * mBlockSize;
            } else {
                // Without PKCS5 or ISO10126 padding, the output is at most the new input plus the
                // bytes still cached.
                return bytesToEncrypt;
            }
        }
    }

    /**
     * Get the block size of this <code>Cipher</code>.
     *
     * @return The the block size for the cipher algorithm, or <code>0</code> if the algorithm is
     * not a block cipher.
     */
    @Override
    protected int engineGetBlockSize() {
        return mBlockSize;
    }

    /**
     * Return the parameters in effect for this cipher.
     *
     * @return AlgorithmParameters - the parameters in use.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        return mAlgParams;
    }

    /**
     * Initialize this cipher with a key, using the algorithm parameters already set.
     *
     * @param opMode The operation mode - one of ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, or UNWRAP_MODE
     * @param key The key object
     * @param random Not used
     * @exception InvalidKeyException If the given key is inappropriate for this cipher.
     */
    @Override
    protected void engineInit(
            int opMode,
            final Key key,
            final SecureRandom random)
            throws InvalidKeyException {
        // Checked before any state is reset, so a null key leaves the previous operation
        // untouched.
        if (key == null) {
            throw new InvalidKeyException("Key is null");
        }

        // Finish any operation still active on the HSM, and free any session still held
        if (mHsmOperationActive || mSession != null) {
            // A re-init abandons the previous operation. Its remaining output is discarded and its
            // session freed.
            complete();
        }

        // Remember the requested operation mode
        mOpMode = opMode;

        // doFinal uses the single-part Cipher call until an update actually reaches the HSM.
        mIsMultipart = false;

        // No bytes cached now
        bytesCached = 0;

        // Work out whether the cipher mode should be ENCRYPT (1) or DECRYPT (0)
        mCipherMode = (mOpMode == Cipher.ENCRYPT_MODE) ? 1 : 0;

        // Fetch a handle to the passed key, and find its size

        try {
            // Both factories are looked up by the provider name LunaProvider. If it is not
            // registered, the init fails with a LunaException.
            if (keyAlgorithm.equals("RSA")) {
                // For RSA, translate the key to a LunaKeyRsa and get the key size
                final KeyFactory keyFactory = KeyFactory.getInstance("RSA", "LunaProvider");
                mKey = (LunaKey)keyFactory.translateKey(key);
                // Bits to bytes: a 2048-bit modulus gives 256, which bounds both the single-part
                // accumulator and the output size.
                keySizeBytes = mKey.getKeySize() / 8;
            } else {
                // Secret keys are translated even when they are already Luna keys. The LunaKey
                // branch below is only reached for Luna keys that are not SecretKeys.
                if (key instanceof SecretKey) {
                    // For normal secret keys, translate it to a LunaKey
                    final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyAlgorithm, "LunaProvider");
                    mKey = (LunaKey)keyFactory.translateKey((SecretKey)key);
                }
                else if ((key instanceof LunaKey) && checkKeyAlgorithm(key)) {
                    // Accept passed key directly, but check the algorithm
                    mKey = (LunaKey) key;
                }
                else {
                    throw new InvalidKeyException("Key type incorrect; " + keyAlgorithm + " expected");
                }
            }
        } catch (final NoSuchAlgorithmException e) {
            throw new LunaException(e);
        } catch (final NoSuchProviderException e) {
            throw new LunaException(e);
        }

        // If we are in a single-part-only mode, we can't accumulate more data than the size of the key
        if (mMustBeSinglePart) {
            // The accumulator capacity is keySizeBytes, so the total of all updates plus the final
            // input cannot exceed it.
            mAccumulator = new byte[keySizeBytes];
        } else {
            // Multipart ciphers stream straight to the HSM. This array only holds the last block
            // that ISO10126 decryption keeps back until doFinal.
            mAccumulator = new byte[0];
        }

        // An empty array is passed to CipherInit when no parameters are set.
        encodedParams = new byte[0];

        if (mAlgParams != null) {
            try {
                if (mStandardSpec) {
                    // mStandardSpec chooses between the standard encoding and the "Luna" encoding.
                    // The HSM receives whichever bytes result.
                    encodedParams = mAlgParams.getEncoded();
                } else {
                    encodedParams = mAlgParams.getEncoded("Luna");
                }
            } catch (final java.io.IOException e) {
                throw new LunaException("Can't get encoded algorithm parameters", e);
            }

            // A null encoding is treated as an encoding failure rather than being passed to the
            // HSM.
            if (encodedParams == null) {
                throw new LunaException("Can't get encoded algorithm parameters");
            }
        }
    }

    /**
     * Open a session and initialize the cipher operation on the HSM, in encrypt or
     * decrypt mode only.
     */
    private void initializeHsmOperation() {
        // Wrap and unwrap modes open nothing here. engineWrap and engineUnwrap take their own
        // sessions.
        if (mOpMode == Cipher.ENCRYPT_MODE || mOpMode == Cipher.DECRYPT_MODE) {
            // Check for a Session that we can use in this operation; one already held, such as
            // the one engineWrap takes, is used rather than lost
            if (mSession == null) {
                mSession = LunaSessionManager.getSession(mKey);
            }
            lunaAPI.CipherInit(mCipherMode, mSession.GetSessionHandle(), mMechType, mKey.GetKeyHandle(), encodedParams);
            // Set only after CipherInit succeeds. A failed CipherInit leaves the flag clear, so
            // complete() just frees the session.
            mHsmOperationActive = true;
        }
    }

    /**
     * Does the body of the update() call.
     *
     * @param input The input data to the cipher
     * @param inputOffset,
     * @param inputLen The range to encipher.
     * @return The available output.
     */
    @Override
    protected byte[] engineUpdate(final byte[] input, final int inputOffset, int inputLen) {
        // If there is no data, return null rather than a zero size block
        if (inputLen == 0) {
            return null;
        }

        int outputSize;

        // Unpadded block ciphers other than GCM need room for whole blocks
        if (isUnpaddedBlockCipher() && mMechType != 2147483932L) {
            // Rounds up to whole blocks, bytes held from the last update included: 4 held and 13
            // new with a 16-byte block reserve 32. 2147483932L is the mechanism LunaCipherAESGcm
            // passes, and that class sizes its own output.
            outputSize = ((inputLen + bytesCached + mBlockSize - 1) / mBlockSize) * mBlockSize;
        } else {
            outputSize = engineGetOutputSize(inputLen);
        }

        byte[] output = new byte[outputSize];
        int finalBytes = 0;

        try {
            finalBytes = engineUpdate(input, inputOffset, inputLen, output, 0);
        } catch (final ShortBufferException e) {
            // Should not happen, since we allocated the correct amount of space
            throw new LunaException("Bad output size calculation", e);
        }

        // Single-part ciphers always report 0 here. Their update therefore returns null, and all
        // output comes from doFinal.
        if (finalBytes == 0) {
            return null;
        } else {
            // If there is less data than expected, shorten the array to size
            if (finalBytes < output.length) {
                final byte[] shortOutput = new byte[finalBytes];
                System.arraycopy(output, 0, shortOutput, 0, finalBytes);
                output = shortOutput;
            }
        }

        return output;
    }

    /**
     * Process provided bytes for encryption for Update.
     *
     * @param input Array of bytes we are to encipher.
     * @param inputOffset,
     * @param inputLen The range to encipher.
     * @param output The output bytes.
     * @param outputOffset The range in output to fill
     * @return The number of bytes encrypted.
     * @exception ShortBufferException If the output buffer is short.
     * @exception IllegalStateException If wrap or unwrap mode used.
     */
    @Override
    protected int engineUpdate(
            final byte[] input,
            final int inputOffset,
            final int inputLen,
            final byte[] output,
            final int outputOffset)
            throws IllegalStateException, ShortBufferException {
        if ((mOpMode == Cipher.WRAP_MODE) || (mOpMode == Cipher.UNWRAP_MODE)) {
            throw new IllegalStateException("Cannot cipher data in wrap/unwrap mode");
        }

        // Check for room in the output buffer
        final int neededOutputSize = engineGetOutputSize(inputLen);

        // The required size includes bytes already cached, so a buffer sized for inputLen alone
        // may be rejected.
        if ((output == null) || (output.length - outputOffset < neededOutputSize)) {
            throw new ShortBufferException("At least " + neededOutputSize +
                    " bytes required in output buffer");
        }

        if (mMustBeSinglePart) {
            // Just remember the data until it is time to call the single-part function
            if (inputLen + bytesCached > mAccumulator.length) {
                throw new LunaException("Too much data for a single-part operation");
            }
            // bytesCached doubles as the write offset into the accumulator. The size check above
            // runs first, so overflowing input leaves the accumulator unchanged.
            System.arraycopy(input, inputOffset, mAccumulator, bytesCached, inputLen);
            bytesCached += inputLen;
            // In this mode update never produces output. Everything comes out of doFinal.
            return 0;
        } else {
            if (!mHsmOperationActive) {
                // Begin the multipart operation
                try {
                    // The first non-empty update opens the HSM operation lazily, using the
                    // parameters encoded in engineInit.
                    initializeHsmOperation();
                } catch (LunaCryptokiException e) {
                    throw new LunaException("Cannot open cipher operation on HSM", e);
                }
            }

            byte[] hsmInput = input;
            int hsmOffset = inputOffset;
            int hsmLength = inputLen;
            if (mPadding == Padding.ISO10126 && mOpMode == Cipher.DECRYPT_MODE) {
                // The HSM mode has no padding, so the last block, which may hold the padding that
                // doFinal removes, is held back in the accumulator.
                hsmInput = joinHeldBack(input, inputOffset, inputLen);
                hsmOffset = 0;
                hsmLength = ((hsmInput.length - 1) / mBlockSize) * mBlockSize;
                mAccumulator = Arrays.copyOfRange(hsmInput, hsmLength, hsmInput.length);
            }

            int result = lunaAPI.CipherUpdate(mCipherMode,
                    mSession.GetSessionHandle(), hsmInput, hsmOffset, hsmLength,
                    output, outputOffset);
            // This counts the bytes the HSM kept back. For example, 20 in and 16 out leaves 4
            // cached for the next call or doFinal.
            bytesCached += inputLen - result;
            // From here on, doFinal must finish with CipherUpdate plus CipherFinal, not the
            // single-part Cipher call.
            mIsMultipart = true;
            return result;
        }
    }

    /**
     * Finish a cipher operation, with an optional final input.
     *
     * @param input Array of bytes we are to encipher.
     * @return All the output bytes.
     * @param inputOffset,
     * @param inputLen The range to encipher.
     * @exception IllegalBlockSizeException If padding is required and not possible.
     * @exception BadPaddingException If the padding is bad in the input.
     */
    @Override
    protected byte[] engineDoFinal(
            final byte[] input,
            final int inputOffset,
            final int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        // Set up the return buffer
        final byte[] output = new byte[engineGetOutputSize(inputLen)];

        int finalBytes = 0;

        try {
            finalBytes = engineDoFinal(input, inputOffset, inputLen, output, 0);
        } catch (ShortBufferException e) {
            // Should not happen, since we allocated the correct amount of space
            throw new LunaException("Bad output size calculation", e);
        }

        // If there is less data than expected, shorten the array to size
        if (finalBytes < output.length) {
            final byte[] shortOutput = new byte[finalBytes];
            System.arraycopy(output, 0, shortOutput, 0, finalBytes);
            return shortOutput;
        } else {
            return output;
        }
    }

    /**
     * Finish a cipher operation, with an optional final input.
     * <p>
     * If the padding is bad, we must throw BadPaddingException. If the data to be
     * enciphered is short and we have no padding, we must throw IllegalBlockSizeException.
     *
     * @param input Array of bytes we are to encipher.
     * @param inputOffset,
     * @param inputLen The range to encipher.
     * @param output Where to leave the output.
     * @param outputOffset,
     * @return The number of bytes of output provided.
     * @exception IllegalBlockSizeException If padding is required and not possible.
     * @exception BadPaddingException If the padding is bad in the input.
     * @exception ShortBufferException If the output buffer provided is not long enough.
     */
    @Override
    protected int engineDoFinal(
            byte[] input,
            int inputOffset,
            int inputLen,
            final byte[] output,
            final int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // engineWrap switches non-Luna keys to ENCRYPT_MODE before calling here, so that path
        // passes this check.
        if ((mOpMode == Cipher.WRAP_MODE) || (mOpMode == Cipher.UNWRAP_MODE)) {
            throw new IllegalStateException("Cannot cipher data in wrap/unwrap mode");
        }

        // Check for output buffer length
        final int neededOutputSize = engineGetOutputSize(inputLen);
        if ((output == null) || (output.length - outputOffset < neededOutputSize)) {
            throw new ShortBufferException("At least " + neededOutputSize +
                    " bytes required in output buffer");
        }

        // If this is a zero-length return, return zero
        // Do this only if we have nothing cached.  If we do have data cached, we must process
        // that data even if the final update is zero-length, since the cached data might
        // result in padding getting added

        if (!mHsmOperationActive) {
            // With no open operation and nothing pending, the HSM is not touched, unless padding
            // must still be encrypted. Single-part ciphers always reach this branch, because their
            // update never opens an operation.
            if (inputLen + bytesCached == 0 && !(mOpMode == Cipher.ENCRYPT_MODE
                    && (mPadding == Padding.PKCS5 || mPadding == Padding.ISO10126))) {
                return 0;
            }

            try {
                initializeHsmOperation();
            } catch (LunaCryptokiException e) {
                throw new LunaException("Cannot open cipher operation on HSM", e);
            }
        }

        // See if null is what we got passed
        if (input == null) {
            // A null input is treated as empty so the copies and HSM calls below have an array to
            // work with.
            input = new byte[0];
        }

        // Bytes held back by engineUpdate for ISO10126 decryption come first
        if (mPadding == Padding.ISO10126 && mOpMode == Cipher.DECRYPT_MODE && !mMustBeSinglePart) {
            input = joinHeldBack(input, inputOffset, inputLen);
            inputOffset = 0;
            inputLen = input.length;
            mAccumulator = new byte[0];
        }

        // ISO10126 padding is added here when encrypting; the padded data starts at offset zero
        if (mPadding == Padding.ISO10126 && mOpMode == Cipher.ENCRYPT_MODE) {
            final LunaPadISO10126 padISO10126 = new LunaPadISO10126();
            // The padded result replaces the input and starts at index 0. bytesCached is passed so
            // the padding can take earlier cached bytes into account.
            input = padISO10126.addISO10126Padding(input, inputOffset, inputLen,
                    mBlockSize, bytesCached);
            inputLen = inputLen + padISO10126.length();
            inputOffset = 0;
        }

        int finishCount = 0;

        try {
            if (mMustBeSinglePart) {
                // Check for caching too much
                if (inputLen + bytesCached > mAccumulator.length) {
                    throw new LunaException("Too much data for a single-part operation");
                }

                // Tack on this call's data at the accumulated implicit offset
                System.arraycopy(input, inputOffset, mAccumulator, bytesCached, inputLen);

                // Use the new length and offset to do the operation
                mHsmOperationActive = false;
                // The accumulator prefix, from offset 0 through the cached plus new bytes, is
                // ciphered in one call. The flag was cleared first, so a failure only frees the
                // session.
                finishCount = lunaAPI.Cipher(mCipherMode,
                        mSession.GetSessionHandle(), mAccumulator, 0, inputLen + bytesCached,
                        output, outputOffset);
            } else {
                if (!mIsMultipart) {
                    // No Update was processed, so use the single-part cipher call
                    mHsmOperationActive = false;
                    // The flag is cleared before Cipher. If Cipher throws, complete() frees the
                    // session without calling CipherFinal.
                    finishCount = lunaAPI.Cipher(mCipherMode,
                            mSession.GetSessionHandle(), input, inputOffset, inputLen,
                            output, outputOffset);
                } else {
                    // Finish the multipart operation
                    finishCount = lunaAPI.CipherUpdate(mCipherMode,
                            mSession.GetSessionHandle(), input, inputOffset, inputLen,
                            output, outputOffset);
                    // Cleared between the two calls. If CipherUpdate throws, complete() still ends
                    // the operation with CipherFinal, and if CipherFinal throws it is not called
                    // twice.
                    mHsmOperationActive = false;
                    // The final output is written right after the update output, at outputOffset +
                    // finishCount.
                    finishCount = finishCount +
                            lunaAPI.CipherFinal(mCipherMode, mSession.GetSessionHandle(),
                                    output, outputOffset+finishCount);
                }
            }
        } catch (final LunaCryptokiException e) {
            // Make sure the engine is properly cleaned up for any reuse
            complete();

            // Tell the world what has gone wrong
            if (e.GetCKRValue() == 32) {
                // HSM error value 32 maps to BadPaddingException. Every other HSM error becomes
                // IllegalBlockSizeException.
                throw new BadPaddingException("Bad padding in input: " + e.getMessage());
            } else {
                throw new IllegalBlockSizeException("Could not process input data: " + e.getMessage());
            }
        } catch (final RuntimeException e) {
            // Make sure the engine is properly cleaned up for any reuse
            complete();
            // Other runtime errors, such as accumulator overflow, are rethrown unchanged after the
            // session is released.
            throw e;
        }

        // The success path frees the session here. Nulling it makes a later complete() or finalize
        // do nothing.
        mSession.Free();
        mSession = null;

        // If we are in ISO10126 mode, remove the ISO10126 padding
        if (mPadding == Padding.ISO10126 && mOpMode == Cipher.DECRYPT_MODE) {
            final LunaPadISO10126 padISO10126 = new LunaPadISO10126();
            // The padding is stripped after the HSM returns, so finishCount shrinks to the
            // unpadded length.
            finishCount = padISO10126.removeISO10126Padding(output, outputOffset, finishCount, mBlockSize);
        }

        // Reset the cached input
        bytesCached = 0;

        // The accumulated input is wiped after every successful operation.
        Arrays.fill(mAccumulator, (byte) 0);

        return finishCount;
    }

    /**
     * Determine the size of a key for this algorithm. Key must be a secret key or an RSA key.
     *
     * @param key The key to examine.
     * @return The key length in bits.
     * @exception InvalidKeyException if the key is neither a secret key nor an RSA key.
     */
    @Override
    protected int engineGetKeySize(final Key key)
            throws InvalidKeyException {
        int keySize = 0;

        if ((key instanceof LunaSecretKey) || (key instanceof LunaKeyRsa)) {
            // A Luna key that is neither a LunaSecretKey nor a LunaKeyRsa falls through to the
            // checks below.
            keySize = ((LunaKey)key).getKeySize();
        } else if ((key instanceof SecretKey) && (key.getFormat().equalsIgnoreCase("RAW"))) {
            // Example: a RAW secret key with 16 encoded bytes gives 128 bits.
            keySize = key.getEncoded().length * 8;
        } else if (key instanceof RSAKey) {
            keySize = ((RSAKey)key).getModulus().bitLength();
        } else {
            // A SecretKey without RAW format that is not an RSAKey also ends here.
            throw new InvalidKeyException("Unsupported key type " + key.getClass()
                    + "; key must be a SecretKey or RSAKey");
        }

        return keySize;
    }

    /**
     * Unwrap a key with this Cipher.
     *
     * @param wrappedKey The wrapped key.
     * @return The java.security.key
     * @exception InvalidKeyException if the wrapped key cannot be unwrapped
     */
    @Override
    protected Key engineUnwrap(
            final byte[] wrappedKey,
            final String algorithm,
            final int keyType)
            throws InvalidKeyException {
        if (wrappedKey == null) {
            throw new InvalidKeyException("Wrapped key is null");
        }

        long keyClass;

        // Set the algorithm parameters, if any
        byte[] encodedParams = new byte[0];
        if (mAlgParams != null) {
            try {
                if (mStandardSpec) {
                    encodedParams = mAlgParams.getEncoded();
                } else {
                    encodedParams = mAlgParams.getEncoded("Luna");
                }
            } catch (final java.io.IOException e) {
                throw new LunaException("Unexpected IOException", e);
            }
        }

        // Set the object class of the unwrapped key
        if (keyType == Cipher.SECRET_KEY) {
            // SECRET_KEY, PRIVATE_KEY and PUBLIC_KEY map to 4, 3 and 2 for UnwrapKey. Any other
            // keyType is rejected before a session is taken.
            keyClass = 4L;
        } else if (keyType == Cipher.PRIVATE_KEY) {
            keyClass = 3L;
        } else if (keyType == Cipher.PUBLIC_KEY) {
            keyClass = 2L;
        } else {
            throw new InvalidKeyException("Invalid key type: " + keyType);
        }

        // Pass wrapped key to Luna
        final LunaSession session = LunaSessionManager.getSession(mKey);
        try {
            // Uses the wrapping key set by engineInit. The session is freed in finally whether or
            // not UnwrapKey succeeds.
            final long keyHandle = lunaAPI.UnwrapKey(session.GetSessionHandle(), mKey.GetKeyHandle(),
                    mMechType, encodedParams, wrappedKey,
                    LunaKey.GetKeyType(algorithm), keyClass);
            return LunaKey.LocateKeyByHandle(keyHandle);
        } catch (final LunaCryptokiException e) {
            // HSM errors surface to the caller as InvalidKeyException.
            throw new InvalidKeyException(e);
        } finally {
            session.Free();
        }
    }

    /**
     * Wrap a key with this Cipher. A key that is not a LunaKey is wrapped by
     * encrypting its encoding; a LunaKey is wrapped on the HSM.
     *
     * @param key The key to wrap.
     * @return The wrapped key
     * @exception InvalidKeyException if the key cannot be wrapped
     */
    @Override
    protected byte[] engineWrap(final Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        // The cipher is forced into encrypt mode whatever mode init was given. engineDoFinal then
        // encrypts the key's encoding with mKey.
        if (!(key instanceof LunaKey)) {
            // The key is not on the HSM, so encrypt its encoding
            mOpMode = Cipher.ENCRYPT_MODE;
            mCipherMode = 1;

            if (mSession == null) {
                mSession = LunaSessionManager.getSession(mKey);
            }

            // Get the raw data and return an encrypted copy
            byte[] rawData = key.getEncoded();

            // Without padding, the encoded key must be whole blocks
            if (isUnpaddedBlockCipher()) {
                // Example: with 16-byte blocks, a 24-byte encoding is rejected before encryption.
                if (rawData.length % mBlockSize != 0) {
                    throw new IllegalBlockSizeException("Encoded key is not a multiple of the block size");
                }
            }

            try {
                return engineDoFinal(rawData, 0, rawData.length);
            } catch (final BadPaddingException e) {
                // Can't happen
                throw new InvalidKeyException("Encoded key is badly padded", e);
            }
        } else {
            // Set the algorithm parameters, if any
            byte[] encodedParams = new byte[0];
            if (mAlgParams != null) {
                try {
                    if (mStandardSpec) {
                        encodedParams = mAlgParams.getEncoded();
                    } else {
                        encodedParams = mAlgParams.getEncoded("Luna");
                    }
                } catch (final java.io.IOException e) {
                    throw new LunaException("Unexpected IOException", e);
                }
            }

            // Only key handles are passed. WrapKey returns the wrapped bytes.
            final LunaSession session = LunaSessionManager.getSession(mKey);
            try {
                // Pass the wrapping request to Luna
                return lunaAPI.WrapKey(session.GetSessionHandle(), mKey.GetKeyHandle(),
                        mMechType, encodedParams, ((LunaKey)key).GetKeyHandle());
            } catch (final LunaCryptokiException e) {
                throw new InvalidKeyException(e);
            } finally {
                session.Free();
            }
        }
    }

    /**
     * The held-back bytes in mAccumulator followed by the given input.
     */
    private byte[] joinHeldBack(final byte[] input, final int inputOffset, final int inputLen) {
        final byte[] joined = Arrays.copyOf(mAccumulator, mAccumulator.length + inputLen);
        System.arraycopy(input, inputOffset, joined, mAccumulator.length, inputLen);
        return joined;
    }

    private boolean isUnpaddedBlockCipher() {
        // True only for NONE with a non-zero block size. STREAM modes are excluded.
        return mPadding == Padding.NONE && mBlockSize > 0;
    }

    /**
     * Check that the given key is of the correct type for this Cipher.
     *
     * @param key The key to check
     * @return true if the key algorithm matches the cipher's key type, false otherwise
     */
    private boolean checkKeyAlgorithm(Key key) {
        // DESede ciphers accept keys reporting either DES3 or DESede. Every other algorithm needs
        // an exact, case-sensitive match.
        if (keyAlgorithm.equals("DESede"))
            return key.getAlgorithm().equals("DES3") || key.getAlgorithm().equals("DESede");
        else
            return keyAlgorithm.equals(key.getAlgorithm());
    }
}

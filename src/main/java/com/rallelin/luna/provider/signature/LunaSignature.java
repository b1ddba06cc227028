/*
 * Collects the message in memory and hands it to the token in one Sign or Verify call, using the
 * mechanism fixed by the nested subclass. Init checks the key's algorithm and, for a software key,
 * first puts it on the token, so later calls need only its handle. Each sign or verify takes a
 * session for the key, empties the buffer and frees the session afterwards, which leaves the
 * object ready for another message with the same key. PSS subclasses also send their salt length
 * as a four-byte parameter.
 */
package com.rallelin.luna.provider.signature;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaCryptokiException;
import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSessionManager;
import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.provider.key.LunaKey;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * Signatures made and verified on the HSM. A software key is put on the token first. Each
 * nested class is one algorithm, named as the provider registers it.
 */
public abstract class LunaSignature extends SignatureSpi {

    // The HSM signature mechanism (CKM_*)
    private final long mMechType;

    // The key algorithm the mechanism works with
    private final String mKeyAlgorithm;

    // PSS salt length in bytes, or -1 for mechanisms without PSS parameters
    private int mSaltLength;

    /**
     * The token key set by the last init. It stays null until then, which getSession reports as an
     * uninitialized signature.
     */
    private LunaKey mKey;

    /**
     * Holds all update bytes since the last init or final call; the whole message stays in memory
     * until that call.
     */
    private final ByteArrayOutputStream mData = new ByteArrayOutputStream();

    protected LunaSignature(final long mechType, final String keyAlgorithm, final int saltLength) {
        mMechType = mechType;
        mKeyAlgorithm = keyAlgorithm;
        mSaltLength = saltLength;
    }

    @Override
    protected void engineInitSign(final PrivateKey key) throws InvalidKeyException {
        checkKey(key);
        // A token key is used directly. Any other key is injected, which creates a new object on
        // the token at each init.
        mKey = (key instanceof LunaKey) ? (LunaKey) key : (LunaKey) LunaKey.InjectPrivateKey(key);
        // Reset so that bytes fed before this init are not signed.
        mData.reset();
    }

    @Override
    protected void engineInitVerify(final PublicKey key) throws InvalidKeyException {
        checkKey(key);
        mKey = (key instanceof LunaKey) ? (LunaKey) key : LunaKey.InjectPublicKey(key);
        mData.reset();
    }

    private void checkKey(final java.security.Key key) throws InvalidKeyException {
        // Names are compared by key type, so an "ECDSA" key suits an "EC" mechanism.
        if (key == null || LunaKey.GetKeyType(key.getAlgorithm()) != LunaKey.GetKeyType(mKeyAlgorithm)) {
            throw new InvalidKeyException(mKeyAlgorithm + " key required");
        }
    }

    @Override
    protected void engineUpdate(final byte b) {
        mData.write(b);
    }

    @Override
    protected void engineUpdate(final byte[] b, final int off, final int len) {
        mData.write(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        final LunaSession session = getSession();
        try {
            // data() runs before the token call and clears the buffer, so the buffer is empty
            // afterwards even if signing fails.
            return api().Sign(session.GetSessionHandle(), mMechType, params(), mKey.GetKeyHandle(), data());
        } catch (final LunaCryptokiException e) {
            throw new SignatureException(e.getMessage(), e);
        } finally {
            session.Free();
        }
    }

    @Override
    protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {
        final LunaSession session = getSession();
        try {
            // As in engineSign, the buffer is cleared before the token call and the session is
            // freed on every path.
            return api().Verify(session.GetSessionHandle(), mMechType, params(), mKey.GetKeyHandle(), data(), sigBytes);
        } catch (final LunaCryptokiException e) {
            throw new SignatureException(e.getMessage(), e);
        } finally {
            session.Free();
        }
    }

    /**
     * PSS mechanisms take the salt length from a PSSParameterSpec; the digests stay those of the
     * algorithm's name.
     */
    @Override
    protected void engineSetParameter(final AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // Non-PSS mechanisms, marked by a negative salt, refuse all parameters. For PSS the new
        // salt stays for every later operation on this object, even after a re-init.
        if (mSaltLength < 0 || !(params instanceof PSSParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Unsupported parameters for this signature");
        }
        mSaltLength = ((PSSParameterSpec) params).getSaltLength();
    }

    @Override
    @Deprecated
    protected void engineSetParameter(final String param, final Object value) {
        throw new InvalidParameterException("Unsupported parameter " + param);
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(final String param) {
        throw new InvalidParameterException("Unsupported parameter " + param);
    }

    private LunaSession getSession() throws SignatureException {
        // Fails before any session is taken if no init came first.
        if (mKey == null) {
            throw new SignatureException("Signature not initialized");
        }
        return LunaSessionManager.getSession(mKey);
    }

    private byte[] params() {
        // Non-PSS mechanisms get an empty parameter. PSS gets the salt as a big-endian int, so 32
        // becomes the bytes 00 00 00 20.
        return mSaltLength < 0 ? new byte[0] : ByteBuffer.allocate(4).putInt(mSaltLength).array();
    }

    /**
     * Takes the message and resets the buffer in one step, so each final call consumes exactly
     * what was collected.
     */
    private byte[] data() {
        final byte[] data = mData.toByteArray();
        mData.reset();
        return data;
    }

    private static LunaAPI api() {
        return LunaSlotManager.getInstance().getLunaAPI();
    }

    /**
     * Each class only fixes the mechanism, key algorithm and starting salt; -1 marks the
     * mechanisms that take no PSS parameters.
     */
    public static final class MD2withRSA extends LunaSignature {
        public MD2withRSA() { super(0x4L, "RSA", -1); }
    }

    public static final class MD5withRSA extends LunaSignature {
        public MD5withRSA() { super(0x5L, "RSA", -1); }
    }

    public static final class SHA1withRSA extends LunaSignature {
        public SHA1withRSA() { super(0x6L, "RSA", -1); }
    }

    public static final class SHA224withRSA extends LunaSignature {
        public SHA224withRSA() { super(0x46L, "RSA", -1); }
    }

    public static final class SHA256withRSA extends LunaSignature {
        public SHA256withRSA() { super(0x40L, "RSA", -1); }
    }

    public static final class SHA384withRSA extends LunaSignature {
        public SHA384withRSA() { super(0x41L, "RSA", -1); }
    }

    public static final class SHA512withRSA extends LunaSignature {
        public SHA512withRSA() { super(0x42L, "RSA", -1); }
    }

    /**
     * PSS classes start with a salt as long as their digest, from 20 bytes for SHA-1 up to 64 for
     * SHA-512.
     */
    public static final class SHA1withRSAandMGF1 extends LunaSignature {
        public SHA1withRSAandMGF1() { super(0xEL, "RSA", 20); }
    }

    public static final class SHA224withRSAandMGF1 extends LunaSignature {
        public SHA224withRSAandMGF1() { super(0x47L, "RSA", 28); }
    }

    public static final class SHA256withRSAandMGF1 extends LunaSignature {
        public SHA256withRSAandMGF1() { super(0x43L, "RSA", 32); }
    }

    public static final class SHA384withRSAandMGF1 extends LunaSignature {
        public SHA384withRSAandMGF1() { super(0x44L, "RSA", 48); }
    }

    public static final class SHA512withRSAandMGF1 extends LunaSignature {
        public SHA512withRSAandMGF1() { super(0x45L, "RSA", 64); }
    }

    /**
     * DSA and ECDSA take no parameters, so engineSetParameter fails for them.
     */
    public static final class SHA1withDSA extends LunaSignature {
        public SHA1withDSA() { super(0x12L, "DSA", -1); }
    }

    public static final class SHA1withECDSA extends LunaSignature {
        public SHA1withECDSA() { super(0x1042L, "EC", -1); }
    }

    public static final class SHA224withECDSA extends LunaSignature {
        public SHA224withECDSA() { super(0x1043L, "EC", -1); }
    }

    public static final class SHA256withECDSA extends LunaSignature {
        public SHA256withECDSA() { super(0x1044L, "EC", -1); }
    }

    public static final class SHA384withECDSA extends LunaSignature {
        public SHA384withECDSA() { super(0x1045L, "EC", -1); }
    }

    public static final class SHA512withECDSA extends LunaSignature {
        public SHA512withECDSA() { super(0x1046L, "EC", -1); }
    }
}

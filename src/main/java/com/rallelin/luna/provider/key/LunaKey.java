/*
 * Wraps a token object as a JCA key, picking the subclass from the object's PKCS#11 class and key
 * type, and offers static ways to find keys on the token or create them there from software key
 * material. Lookups and creation all funnel through fromObject, and creation opens a session in
 * the default slot and frees it afterwards. Algorithm names and key types map both ways through
 * GetKeyType and getAlgorithm. The material never leaves the token, so getEncoded and getFormat
 * give null.
 */
package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaAPI;
import com.rallelin.luna.LunaCryptokiException;
import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSessionManager;
import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.LunaTokenObject;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

/**
 * A key held on the HSM. The key material stays on the token; this object refers to the token
 * object that holds it.
 */
public class LunaKey implements Key {

    private static final long serialVersionUID = 1L;

    /**
     * The token object that holds the key; every accessor below delegates to it.
     */
    private final LunaTokenObject mObject;

    LunaKey(final LunaTokenObject object) {
        mObject = object;
    }

    /**
     * Wraps a token object in the key class its object class and key type call for.
     */
    static LunaKey fromObject(final LunaTokenObject object) {
        // Class 4 is a secret key, 3 a private key and 2 a public key. A private key of key type 0
        // (RSA) becomes a LunaKeyRsa and other private keys a plain LunaPrivateKey; any other
        // class gives null.
        final long[] classAndType = object.GetClassAndType();
        if (classAndType[0] == 4L) {
            return new LunaSecretKey(object);
        } else if (classAndType[0] == 3L) {
            return classAndType[1] == 0L ? new LunaKeyRsa(object) : new LunaPrivateKey(object);
        } else if (classAndType[0] == 2L) {
            return new LunaKey(object);
        }
        return null;
    }

    public static LunaKey LocateKeyByAlias(final String alias) {
        final LunaTokenObject object = LunaTokenObject.LocateKeyByAlias(alias);
        return object == null ? null : fromObject(object);
    }

    public static LunaKey LocateKeyByFingerprint(final byte[] fingerprint) {
        final LunaTokenObject object = LunaTokenObject.LocateObjectByFingerprint(fingerprint);
        return object == null ? null : fromObject(object);
    }

    /**
     * The handle is narrowed to int for the token lookup.
     */
    public static LunaKey LocateKeyByHandle(final long handle) {
        return fromObject(LunaTokenObject.LocateObjectByHandle((int) handle));
    }

    public static PrivateKey InjectPrivateKey(final PrivateKey key) throws InvalidKeyException {
        return InjectPrivateKey(key.getEncoded(), GetKeyType(key.getAlgorithm()));
    }

    /**
     * @param pkcs8 the PKCS#8 encoding of the private key
     * @param keyType the PKCS#11 key type (CKK_*)
     */
    public static PrivateKey InjectPrivateKey(final byte[] pkcs8, final long keyType) throws InvalidKeyException {
        // createKey can give a key of another kind or null, so the result is checked before the
        // cast; both cases end in InvalidKeyException.
        final LunaKey key = createKey(3L, keyType, pkcs8);
        if (!(key instanceof PrivateKey)) {
            throw new InvalidKeyException("Not a private key");
        }
        return (PrivateKey) key;
    }

    /**
     * Puts a software public key on the token, for verifying there.
     */
    public static LunaKey InjectPublicKey(final PublicKey key) throws InvalidKeyException {
        return createKey(2L, GetKeyType(key.getAlgorithm()), key.getEncoded());
    }

    /**
     * Creates a session object in the default slot from key material.
     */
    static LunaKey createKey(final long objClass, final long keyType, final byte[] material)
            throws InvalidKeyException {
        if (material == null) {
            throw new InvalidKeyException("Key has no encoding");
        }
        final LunaAPI api = LunaSlotManager.getInstance().getLunaAPI();
        final LunaSession session = LunaSessionManager.getSession();
        try {
            // The new object's handle is looked up again so that fromObject picks the key class;
            // the session is freed whether or not creation fails.
            return LocateKeyByHandle(api.CreateKey(session.GetSessionHandle(), objClass, keyType, material));
        } catch (final LunaCryptokiException e) {
            throw new InvalidKeyException("Unable to put the key on the token", e);
        } finally {
            session.Free();
        }
    }

    /**
     * @return the PKCS#11 key type (CKK_*) for a JCA algorithm name
     */
    public static long GetKeyType(final String algorithm) {
        // Aliases collapse to one type, so "DESede" and "DES3", or "EC" and "ECDSA", compare
        // equal; any unknown name becomes the generic-secret type 0x10.
        switch (algorithm) {
            case "RSA":
                return 0L;
            case "DSA":
                return 1L;
            case "DH":
            case "DiffieHellman":
                return 2L;
            case "EC":
            case "ECDSA":
                return 3L;
            case "DES":
                return 0x13L;
            case "DES3":
            case "DESede":
                return 0x15L;
            case "AES":
                return 0x1FL;
            default:
                return 0x10L;
        }
    }

    public String getAlgorithm() {
        // Inverse of GetKeyType, giving one name per type, so a key injected as "DES3" reports
        // "DESede". Type 0x10 and any unknown type report "GenericSecret".
        switch ((int) mObject.GetClassAndType()[1]) {
            case 0:
                return "RSA";
            case 1:
                return "DSA";
            case 2:
                return "DH";
            case 3:
                return "EC";
            case 0x13:
                return "DES";
            case 0x15:
                return "DESede";
            case 0x1F:
                return "AES";
            default:
                return "GenericSecret";
        }
    }

    /**
     * The key material does not leave the token.
     */
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }

    /**
     * @return the key size in bits (CKA_VALUE_LEN of a secret key)
     */
    public int getKeySize() {
        // The attribute counts bytes, so a 32-byte AES key reports 256 bits.
        return (int) mObject.GetSmallAttribute(0x161L) * 8;
    }

    /**
     * The PKCS#11 object class, the same number fromObject dispatched on.
     */
    public long GetKeyClass() {
        return mObject.GetClassAndType()[0];
    }

    public int GetKeyHandle() {
        return mObject.GetHandle();
    }

    public int getSlot() {
        return mObject.getSlot();
    }

    public void MakePersistent(final String alias) {
        mObject.MakePersistent(alias);
    }

    public void DestroyKey() {
        mObject.DestroyObject();
    }

    public byte[] GetFingerprint() {
        return mObject.GetFingerprint();
    }

    public Date GetDateMadePersistent() {
        return mObject.GetDateMadePersistent();
    }

    LunaTokenObject getTokenObject() {
        return mObject;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getAlgorithm() + ", handle " + mObject.GetHandle() + ", slot "
            + mObject.getSlot() + ")";
    }
}

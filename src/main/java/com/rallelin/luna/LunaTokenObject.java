package com.rallelin.luna;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The <tt>LunaTokenObject</tt> class represents an item stored in a HSM token.
 * The class refers to the object stored on the HSM and does not contain the
 * object itself.
 */
public class LunaTokenObject {

    /**
     * Positive while the object is usable. Set to INVALID_HANDLE by setDeleted, and replaced when
     * the object moves to a new handle on becoming persistent.
     */
    private int mHandle;

    private int mSlot;

    /**
     * Makes DestroyObject act only once.
     */
    private boolean deleted = false;

    private final SessionObjectAuditor auditor = SessionObjectAuditor.getInstance();

    private static final LunaSlotManager lsm = LunaSlotManager.getInstance();

    private static final LunaAPI lunaAPI = lsm.getLunaAPI();

    static final int INVALID_HANDLE = -1;

    /**
     * Caching setting seen on the last check. isCachingEnabled uses it to detect an on-to-off
     * switch and trim the cache.
     */
    private boolean currentlyCaching;

    /**
     * Raw attribute bytes keyed by attribute type. A null value counts as not cached.
     */
    private final Map<Long, byte[]> attributes = new HashMap<>();

    /**
     * These attributes are cached whatever the global caching setting is. The constructor always
     * fills all three.
     */
    private static final Collection<Long> permAttributes = new ArrayList<>();

    static {
        permAttributes.add(CKA.TOKEN);
        permAttributes.add(CKA.KEY_TYPE);
        permAttributes.add(CKA.CLASS);
    }

    /**
     * Creates a <tt>LunaTokenObject</tt> from an object stored on the HSM, using the
     * object's alias, in the default slot.
     *
     * @param alias the object's alias
     *
     * @return a reference to the <tt>LunaTokenObject</tt> which represents the item
     *         stored, or <tt>null</tt> if no object was found.
     *
     * @throws LunaException when there was an error locating the <tt>LunaTokenObject</tt>
     *                       for the given alias, or no logged in tokens are present.
     */
    public static LunaTokenObject LocateObjectByAlias(final String alias) {

        // -1 from getDefaultSlot means no logged-in token.
        final int slotId = lsm.getDefaultSlot();

        if (slotId == -1) {
            throw new LunaException("Can't find token object; no logged in tokens");
        }

        return LocateObjectByAlias(alias, slotId);
    }


    /**
     * Creates a <tt>LunaTokenObject</tt> from an object stored on the HSM, using the
     * object's alias.
     *
     * @param alias the object's alias
     * @param slot  the slot containing the object to locate
     *
     * @return a reference to the <tt>LunaTokenObject</tt> which represents the item
     *         stored, or <tt>null</tt> if no object was found.
     *
     * @throws LunaException when there was an error locating the <tt>LunaTokenObject</tt>
     *                       for the given alias
     */
    public static LunaTokenObject LocateObjectByAlias(final String alias, final int slot) {

        if (alias == null) {
            throw new LunaException("Alias is null");
        }

        LunaTokenObject obj = null;
        final LunaSession session = LunaSessionManager.getSession(slot);
        try {
            final int handle = lunaAPI.LocateKeyByAlias(session.GetSessionHandle(), alias);

            // Zero or a negative handle means not found, so null is returned instead of throwing.
            if (handle > 0) {
                obj = LocateObjectByHandle(handle, slot);
            }
        } finally {
            // Freed in finally, so the session is returned even when the lookup throws.
            session.Free();
        }
        return obj;
    }


    /**
     * Creates a <tt>LunaTokenObject</tt> from an object stored on the HSM, using the
     * object's fingerprint in the default slot.
     *
     * @param fingerprint the object's fingerprint
     *
     * @return a reference to the <tt>LunaTokenObject</tt> which represents the item
     *         stored, or <tt>null</tt> if no object was found.
     *
     * @throws LunaException when there was an error locating the <tt>LunaTokenObject</tt>
     *                       for the given fingerprint, or no logged in tokens are present.
     */
    public static LunaTokenObject LocateObjectByFingerprint(final byte[] fingerprint) {

        final int slotId = lsm.getDefaultSlot();

        if (slotId == -1) {
            throw new LunaException("Can't find token object; no logged in tokens");
        }

        return LocateObjectByFingerprint(fingerprint, slotId);
    }


    /**
     * Creates a <tt>LunaTokenObject</tt> from an object stored on the HSM, using the
     * object's fingerprint.
     *
     * @param fingerprint the object's fingerprint
     * @param slot        the slot containing the object to locate
     *
     * @return a reference to the <tt>LunaTokenObject</tt> which represents the item
     *         stored, or <tt>null</tt> if no object was found.
     *
     * @throws LunaException when there was an error locating the <tt>LunaTokenObject</tt>
     *                       for the given fingerprint
     */
    public static LunaTokenObject LocateObjectByFingerprint(final byte[] fingerprint, final int slot) {

        if (fingerprint == null) {
            throw new LunaException("Fingerprint is null");
        }

        LunaTokenObject obj = null;
        final LunaSession session = LunaSessionManager.getSession(slot);
        try {
            final int handle = lunaAPI.LocateKeyByFingerprint(session.GetSessionHandle(), fingerprint, fingerprint.length);

            if (handle > 0) {
                obj = LocateObjectByHandle(handle, slot);
            }

        } finally {
            session.Free();
        }
        return obj;
    }


    /**
     * Creates a <tt>LunaTokenObject</tt> from an object stored on the HSM, using the
     * object's numeric handle, in the default slot.
     *
     * @param handle the object's numeric handle
     *
     * @return a reference to the <tt>LunaTokenObject</tt> which represents the
     *         item stored.
     */
    public static LunaTokenObject LocateObjectByHandle(final int handle) {

        final int slotId = lsm.getDefaultSlot();

        if (slotId == -1) {
            throw new LunaException("Can't find token object; no logged in tokens");
        }

        return LocateObjectByHandle(handle, slotId);
    }


    /**
     * Creates a <tt>LunaTokenObject</tt> from an object stored on the token.
     *
     * @param handle the object's numeric handle
     *
     * @return The <tt>LunaTokenObject</tt> for the object.
     * @param slot The slot for the object.
     */
    public static LunaTokenObject LocateObjectByHandle(final int handle, final int slot) {
        // Built without registering and then registered once here. The end result matches the
        // register=true constructor path.
        final LunaTokenObject obj = new LunaTokenObject(handle, slot, false);
        obj.register();
        return obj;
    }

    /**
     * Creates a <tt>LunaTokenObject</tt> from a key stored on the HSM, using the
     * key's alias, in the default slot.
     *
     * @param alias the object's alias
     *
     * @return a reference to the <tt>LunaTokenObject</tt> which represents the item
     *         stored, or <tt>null</tt> if no key was found.
     *
     * @throws LunaException when there was an error locating the <tt>LunaTokenObject</tt>
     *                       for the given alias, or no logged in tokens are present.
     */
    public static LunaTokenObject LocateKeyByAlias(final String alias) {

        final int slotId = lsm.getDefaultSlot();

        if (slotId == -1) {
            throw new LunaException("Can't find token object; no logged in tokens");
        }

        return LocateKeyByAlias(alias, slotId);
    }


    /**
     * Creates a <tt>LunaTokenObject</tt> from a key stored on the HSM, using the
     * key's alias.
     *
     * @param alias the object's alias
     * @param slot  the slot containing the object to locate
     *
     * @return a reference to the <tt>LunaTokenObject</tt> which represents the item
     *         stored, or <tt>null</tt> if no key was found.
     *
     * @throws LunaException when there was an error locating the <tt>LunaTokenObject</tt>
     *                       for the given alias
     */
    public static LunaTokenObject LocateKeyByAlias(final String alias, final int slot) {

        if (alias == null) {
            throw new LunaException("Alias is null");
        }

        LunaTokenObject obj = null;
        final LunaSession session = LunaSessionManager.getSession(slot);
        try {
            final int handle = lunaAPI.LocateKeyOnlyByAlias(session.GetSessionHandle(), alias);

            if (handle > 0) {
                obj = LocateObjectByHandle(handle, slot);
            }
        } finally {
            session.Free();
        }
        return obj;
    }


    /**
     * Creates an uninitialized <tt>LunaTokenObject</tt>.
     *
     * @deprecated Use a factory method instead.
     */
    @Deprecated
    public LunaTokenObject() {
    }


    /**
     * Creates a <tt>LunaTokenObject</tt> for the given handle in the default slot.
     *
     * @param handle the object's numeric handle
     *
     * @deprecated Use a factory method instead.
     */
    @Deprecated
    public LunaTokenObject(final int handle) {
        // If no token is logged in, getDefaultSlot gives -1, which the slot check below rejects.
        this(handle, lsm.getDefaultSlot());
    }


    /**
     * Creates a <tt>LunaTokenObject</tt> from an object stored on the HSM, using the
     * object's numeric handle.
     *
     * @param handle the object's numeric handle
     * @param slotId the slot containing the object to create reference to
     *
     * @throws LunaException when there was an error locating the <tt>LunaTokenObject</tt>
     *                       for the given handle
     *
     */
    @Deprecated
    private LunaTokenObject(final int handle, final int slotId) throws LunaException {
        this(handle, slotId, true);
    }


    /**
     * Creates a <tt>LunaTokenObject</tt>.
     *
     * @param handle   the object's numeric handle
     * @param slotId   the slot containing the object
     * @param register whether to register the <tt>LunaTokenObject</tt>
     * @throws LunaException if the handle or slot is invalid or the attributes could not be read
     */
    private LunaTokenObject(final int handle, final int slotId, final boolean register) throws LunaException {

        // Handles and slot ids must both be positive.
        if (handle <= 0) {
            throw new LunaException("Invalid handle: " + handle);
        }

        if (slotId <= 0) {
            throw new LunaException("Invalid slot " + slotId);
        }

        mSlot = slotId;
        mHandle = handle;

        // Snapshot of the setting, so the first later cache access can tell whether caching was
        // switched off since construction.
        currentlyCaching = lsm.isAttributeCachingEnabled();

        final LunaSession session = getSession();

        try {
            // Expected layout: [0] a nonzero TOKEN flag, [1] CLASS, [2] KEY_TYPE.
            final long[] values = lunaAPI.GetInitialAttributes(session.GetSessionHandle(), mHandle);

            if (values == null) {
                throw new LunaException("Could not read attributes of token object " + mHandle);
            }
            // All three are permanent attributes, so they stay cached even with caching disabled.
            // register() relies on the TOKEN entry.
            putCache(CKA.TOKEN, values[0] != 0);
            putCache(CKA.CLASS, values[1]);
            putCache(CKA.KEY_TYPE, values[2]);
        } catch (LunaCryptokiException e) {
            // Cryptoki errors are rewrapped so callers see a LunaException naming the handle.
            throw new LunaException("Could not read attributes of token object " + mHandle, e);
        } finally {
            session.Free();
        }

        // Runs after the session is freed. register reads TOKEN from the cache, so it needs no HSM
        // call.
        if (register) {
            register();
        }
    }


    /**
     * Storing null drops any cached value, because getCache then returns null and the next read
     * goes to the HSM.
     */
    private void putCache(final long k, final byte[] v) {
        if (isCachingEnabled() || alwaysCache(k)) {
            attributes.put(k, v);
        }
    }


    private void putCache(final long k, final boolean v) {
        // One byte, 1 or 0, which is what GetBooleanAttribute's value[0] test reads.
        putCache(k, new byte[] {(byte) (v ? 1 : 0)});
    }


    private void putCache(final long k, final long v) {
        putCache(k, LunaAPI.longToBytes(v));
    }


    /**
     * Returns null on a miss, or for a non-permanent attribute while caching is off. Callers then
     * fetch from the HSM.
     */
    private byte[] getCache(final long k) {
        byte[] v = null;

        if (isCachingEnabled() || alwaysCache(k)) {
            v = attributes.get(k);
        }

        return v;
    }


    /**
     * Check whether caching is currently enabled.
     *
     * @return Caching status.
     */
    private boolean isCachingEnabled() {
        // Side effect: when caching goes from on to off, every entry except the permanent
        // attributes is discarded. Re-enabling starts from the trimmed map.
        final boolean caching = lsm.isAttributeCachingEnabled();
        if (!caching && currentlyCaching) {
            attributes.keySet().retainAll(permAttributes);
        }
        currentlyCaching = caching;
        return caching;
    }

    /**
     * Indicates whether the given attribute should always be cached
     *
     * @param attribute the attribute type
     * @return <tt>true</tt> if the attribute is always cached
     */
    private boolean alwaysCache(final long attribute) {
        return permAttributes.contains(attribute);
    }


    /**
     * Retrieves the numeric handle for this <tt>LunaTokenObject</tt>.
     *
     * @return the <tt>LunaTokenObject</tt>'s numeric handle
     */
    public int GetHandle() {
        return mHandle;
    }


    /**
     * Retrieves the class and type of the object.
     *
     * @return the current class and type attributes of the object
     *
     * @throws LunaException if the object's class or type could not be retrieved
     */
    public long[] GetClassAndType() {

        // Catches both the deprecated no-arg constructor (handle 0) and deleted objects (handle
        // -1).
        if (mHandle <= 0) {
            throw new LunaException("Object uninitialized");
        }

        final long[] classAndType = new long[2];

        classAndType[0] = GetSmallAttribute(CKA.CLASS);
        classAndType[1] = GetSmallAttribute(CKA.KEY_TYPE);

        return classAndType;
    }


    /**
     * Retrieves a <tt>LunaTokenObject</tt>'s large attribute.
     *
     * @param attribute the attribute value to retrieve
     *
     * @return the attribute value
     *
     * @throws LunaException if the value could not be retrieved
     */
    public byte[] GetLargeAttribute(final long attribute) {

        if (mHandle <= 0) {
            throw new LunaException("Object uninitialized");
        }

        byte[] result = getCache(attribute);

        if (result == null) {
            final LunaSession session = getSession();
            try {
                result = lunaAPI.GetLargeAttribute(session.GetSessionHandle(), mHandle, attribute);
                putCache(attribute, result);
            } finally {
                session.Free();
            }
        }
        return result;
    }


    /**
     * Sets a <tt>LunaTokenObject</tt> large attribute.
     *
     * @param attribute the attribute to set
     * @param value     the value to set the attribute to
     *
     * @return the result of the operation
     *
     * @throws LunaException if the value could not be set
     */
    public long SetLargeAttribute(final long attribute, final byte[] value) {

        if (mHandle <= 0) {
            throw new LunaException("Object uninitialized");
        }

        long result = -1;

        final LunaSession session = getSession();

        try {
            // The cache is updated only after the HSM call returns, so a failed set leaves the old
            // cached value.
            result = lunaAPI.SetLargeAttribute(session.GetSessionHandle(), mHandle, attribute, value);
            putCache(attribute, value);
        } finally {
            session.Free();
        }
        return result;
    }


    /**
     * Retrieves a <tt>LunaTokenObject</tt>'s small attribute.
     *
     * @param attribute the attribute to retrieve
     *
     * @return the attribute value
     *
     * @throws LunaException if the attribute could not be retrieved
     */
    public long GetSmallAttribute(final long attribute) {

        if (mHandle <= 0) {
            throw new LunaException("Object uninitialized");
        }

        byte[] value = getCache(attribute);

        if (value == null) {
            final LunaSession session = getSession();
            try {
                // Small values are read as raw bytes and decoded by length below.
                value = lunaAPI.GetLargeAttribute(session.GetSessionHandle(), mHandle, attribute);
                putCache(attribute, value);
            } finally {
                session.Free();
            }
        }
        // 8-byte values are truncated to int; values shorter than 4 bytes are padded to 4.
        if (value.length == 4) {
            return LunaAPI.intFromHsm(value);
        } else if (value.length == 8) {
            // The upper 32 bits are dropped. For example, 0x100000005 returns 5.
            return (int) LunaAPI.longFromHsm(value);
        } else if (value.length < 4) {
            final byte[] newValue = new byte[4];
            int offset = 0;
            // Short values are zero-padded to four bytes. On big-endian order {1,2} becomes
            // {0,0,1,2}; otherwise it becomes {1,2,0,0}. Lengths 5 to 7 and above 8 go to
            // intFromHsm unchanged.
            if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
                offset = 4 - value.length;
            }
            System.arraycopy(value, 0, newValue, offset, value.length);
            value = newValue;
        }
        return LunaAPI.intFromHsm(value);
    }


    /**
     * Sets a <tt>LunaTokenObject</tt> small attribute.
     *
     * @param attribute the attribute to set
     * @param value     the value to set the attribute to
     *
     * @return the result of the operation
     *
     * @throws LunaException if the value could not be set
     */
    public long SetSmallAttribute(final long attribute, final long value) {

        if (mHandle <= 0) {
            throw new LunaException("Object uninitialized");
        }

        long result = -1;

        final LunaSession session = getSession();
        try {
            result = lunaAPI.SetSmallAttribute(session.GetSessionHandle(), mHandle, attribute, value);
            putCache(attribute, value);
        } finally {
            session.Free();
        }

        return result;
    }


    /**
     * Retrieves a <tt>LunaTokenObject</tt> boolean attribute.
     *
     * @param attribute the attribute to retrieve
     *
     * @return the attribute value
     *
     * @throws LunaException if the value could not be retrieved
     */
    public boolean GetBooleanAttribute(final long attribute) {

        if (mHandle <= 0) {
            throw new LunaException("Object uninitialized");
        }

        byte[] value = getCache(attribute);
        if (value == null) {
            final LunaSession session = getSession();
            try {
                value = lunaAPI.GetLargeAttribute(session.GetSessionHandle(), mHandle, attribute);
                putCache(attribute, value);
            } finally {
                session.Free();
            }
        }
        // Only the first byte is tested, and any nonzero value is true.
        return value[0] != 0;
    }


    /**
     * Sets a <tt>LunaTokenObject</tt> boolean attribute.
     *
     * @param attribute the attribute to set
     * @param value     the value to set the attribute to
     *
     * @return the result of the operation
     *
     * @throws LunaException if the value could not be set
     */
    public long SetBooleanAttribute(final long attribute, final boolean value) {

        if (mHandle <= 0) {
            throw new LunaException("Object uninitialized");
        }

        long result = -1;
        final LunaSession session = getSession();
        try {
            result = lunaAPI.SetBooleanAttribute(session.GetSessionHandle(), mHandle, attribute, value);
            putCache(attribute, value);
        } finally {
            session.Free();
        }

        return result;
    }


    /**
     * Retrieves the <tt>LunaTokenObject</tt>'s fingerprint attribute as a byte[] array.
     *
     * @return a byte array representing the fingerprint
     */
    public byte[] GetFingerprint() {
        // Same attribute id that MakePersistent and setNewHandle drop from the cache.
        return GetLargeAttribute(2147483650L);
    }


    /**
     * Make the <code>LunaTokenObject</code> persistent on the token.
     *
     * @param newAlias the alias to assign to the newly
     *                 persistent object
     *
     * @throws LunaException if the object is uninitialized or the alias is null
     * @throws LunaPartitionFullException if the partition object storage limit has been reached
     */
    public void MakePersistent(final String newAlias) {

        if (mHandle <= 0) {
            throw new LunaException("Object uninitialized");
        }

        if (newAlias == null) {
            throw new LunaException("Alias is null");
        }

        LunaSession session = null;
        // Already persistent under this alias: return without reassigning, so the stored date is
        // kept. GetAlias may read from the HSM.
        if (IsObjectPersistent() && newAlias.equals(GetAlias())) {
            return;
        }

        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            // Eight-byte big-endian millisecond timestamp. GetDateMadePersistent reads it back
            // with readLong.
            dos.writeLong(System.currentTimeMillis());
            dos.flush();
            final byte[] newDate = bos.toByteArray();

            session = getSession();

            final int result = lunaAPI.AssignAlias(session.GetSessionHandle(), mHandle, newAlias, newDate);

            // This reads the cached TOKEN flag, which still holds the state from before this call
            // because it is updated only further down. A session object instead goes through
            // auditor.delete, which deletes the old handle and hands the new one to every
            // registered reference.
            if (IsObjectPersistent()) {
                mHandle = result;
            } else {
                auditor.delete(this, result);
            }

            // Update the cached attributes
            putCache(CKA.TOKEN, true);
            putCache(CKA.LABEL, newAlias.getBytes());
            // Clears the cached fingerprint so the next GetFingerprint reads it from the HSM.
            putCache(2147483650L, null);
            // The date just written, which GetDateMadePersistent reads
            putCache(258L, newDate);
        } catch (final IOException e) {
            throw new LunaException("Couldn't create date array", e);
        } catch (final LunaCryptokiException e) {
            // The first two codes become a partition-full exception and 130 becomes an
            // invalid-handle message. Any other Cryptoki error propagates unchanged.
            if (e.GetCKRValue() == -2147483621 || e.GetCKRValue() == -2147483604) {
                throw new LunaPartitionFullException("Partition object storage limit has been reached.", e);
            } else if (e.GetCKRValue() == 130) {
                throw new LunaException("Key with handle " + mHandle + " is invalid", e);
            } else {
                throw e;
            }
        } finally {
            // Still null if building the date array failed before a session was taken.
            if (session != null) {
                session.Free();
            }
        }
    }


    /**
     * Retrieves the <tt>LunaTokenObject</tt>'s alias.
     *
     * @return String -- a String that represents the alias returned.
     *
     * @throws LunaException if the <tt>LunaTokenObject</tt> has never been initialized.
     */
    public String GetAlias() {

        if (mHandle <= 0) {
            throw new LunaException("Object uninitialized");
        }

        String alias;
        // The label is cached with the platform default charset, and decoded below with the same
        // charset.
        final byte[] existingAlias = getCache(CKA.LABEL);
        if (existingAlias == null) {
            final LunaSession session = getSession();
            try {
                alias = lunaAPI.GetKeyAlias(session.GetSessionHandle(), mHandle);
                putCache(CKA.LABEL, alias.getBytes());
            } finally {
                session.Free();
            }
        } else {
            alias = new String(existingAlias);
        }
        return alias;
    }


    /**
     * Deletes the <tt>LunaTokenObject</tt> from the token.
     */
    public void DestroyObject() {

        if (mHandle <= 0) {
            throw new LunaException("Object uninitialized");
        }

        // auditor.delete needs the current handle, so it must run before setDeleted sets the
        // handle to -1. A second call does nothing.
        if (!deleted) {
            auditor.delete(this, LunaTokenObject.INVALID_HANDLE);
            setDeleted();
        }
    }


    /**
     * Retrieves the <tt>Date</tt> the <tt>LunaTokenObject</tt> was made persistent.
     *
     * @return a <tt>java.util.Date</tt> that represents when the object was made persistent,
     *         or <tt>null</tt> if no date is stored
     */
    public Date GetDateMadePersistent() {

        // Expects the eight-byte value written by MakePersistent. Null or empty gives null, and
        // fewer than eight bytes raises a LunaException.
        final byte[] persistedDate = GetLargeAttribute(258L);

        Date dateCreated = null;
        if (persistedDate != null && persistedDate.length != 0) {
            try {
                final ByteArrayInputStream bas = new ByteArrayInputStream(persistedDate);
                final DataInput dis = new DataInputStream(bas);
                dateCreated = new Date(dis.readLong());
            } catch (final IOException e) {
                throw new LunaException("Couldn't get persisted date for handle " + mHandle);
            }
        }
        return dateCreated;
    }


    /**
     * Checks to see if the <tt>LunaTokenObject</tt> is persistent on the token.
     *
     * @return <tt>true</tt> if persistent, <tt>false</tt> if not.
     *
     * @throws LunaException if the object's persistence cannot be determined
     */
    public boolean IsObjectPersistent() {
        return GetBooleanAttribute(CKA.TOKEN);
    }

    /**
     * Gets the session for the slot this token object resides in. Callers must
     * free the session after use.
     *
     * @return the session for this token object's slot
     */
    public LunaSession getSession() {
        // Every use in this class frees the session in a finally block.
        return LunaSessionManager.getSession(mSlot);
    }

    public int getSlot() {
        return mSlot;
    }

    /**
     * With handle -1, every accessor throws "Object uninitialized". The permanent attributes are
     * cleared too.
     */
    void setDeleted() {
        deleted = true;
        mHandle = INVALID_HANDLE;
        attributes.clear();
    }

    /**
     * Called when the object now lives under a persistent handle. Label, fingerprint and date
     * made persistent are dropped so they are read afresh.
     */
    void setNewHandle(final int newHandle) {
        mHandle = newHandle;
        putCache(CKA.TOKEN, true);
        putCache(CKA.LABEL, null);
        putCache(2147483650L, null);
        putCache(258L, null);
    }

    private void register() {
        // Only session objects are tracked, so the auditor can delete them from the HSM once no
        // reference remains. Token objects are left alone.
        if (!IsObjectPersistent()) {
            auditor.addReference(this);
        }
    }
}

/*
 * Checks LunaTokenObject, the handle-based view of an object on the token. It covers attribute
 * reads and writes with the slot manager's attribute cache on and off, and locating objects by
 * handle, alias, key alias and fingerprint. It also covers making a session object persistent and
 * destroying it, and the clearing of references by releaseKey and logout. Keys come from newKey,
 * which injects a fresh AES value on the default slot, usually slot 1. Further checks cover a full
 * partition on slot 2 and the audit thread that deletes session objects nothing refers to. The
 * tear-down turns caching back on because one test turns it off on the shared slot manager.
 */
package com.rallelin.luna;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallelin.luna.provider.key.LunaKey;
import com.rallelin.luna.provider.key.LunaSecretKey;

import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LunaTokenObjectTest {

    private LunaSlotManager slots;

    @BeforeEach
    void setUp() {
        slots = TestSupport.login();
    }

    @AfterEach
    void tearDown() {
        slots.setAttributeCaching(true);
    }

    /**
     * Builds a 16-byte AES value from the seed and two bytes of the clock, so keys differ between
     * tests and runs, and returns the key injected on the default slot.
     */
    private static LunaKey newKey(int seed) throws Exception {
        byte[] value = new byte[16];
        value[0] = (byte) seed;
        value[1] = (byte) System.nanoTime();
        value[2] = (byte) (System.nanoTime() >> 8);
        return LunaSecretKey.InjectSecretKey(new SecretKeySpec(value, "AES"));
    }

    @Test
    void attributesWithCachingOnAndOff() throws Exception {
        LunaKey key = newKey(1);
        LunaTokenObject obj = LunaTokenObject.LocateObjectByHandle(key.GetKeyHandle());
        // A second, independent reference to the same handle, given slot 1 explicitly. Its writes
        // reach the token but not obj's cache.
        LunaTokenObject other = LunaTokenObject.LocateObjectByHandle(key.GetKeyHandle(), 1);
        // Class and type come back together as a two-element array, class first.
        assertArrayEquals(new long[] {4L, 0x1FL}, obj.GetClassAndType());
        assertEquals(16, obj.GetSmallAttribute(0x161L));

        // The reads just after must see obj's own writes even with caching on.
        obj.SetLargeAttribute(0x101L, new byte[] {1, 2, 3});
        obj.SetSmallAttribute(0x166L, 7L);
        obj.SetBooleanAttribute(0x162L, true);
        assertArrayEquals(new byte[] {1, 2, 3}, obj.GetLargeAttribute(0x101L));
        assertEquals(7L, obj.GetSmallAttribute(0x166L));
        assertTrue(obj.GetBooleanAttribute(0x162L));

        // With caching on, obj still answers from its cache after another reference changed the
        // values on the HSM; with caching off it reads them afresh.
        other.SetLargeAttribute(0x101L, new byte[] {9});
        other.SetSmallAttribute(0x166L, 8L);
        other.SetBooleanAttribute(0x162L, false);
        assertArrayEquals(new byte[] {1, 2, 3}, obj.GetLargeAttribute(0x101L));
        assertEquals(7L, obj.GetSmallAttribute(0x166L));
        // Turning caching off on the shared manager affects obj's next reads without locating it
        // again.
        slots.setAttributeCaching(false);
        assertArrayEquals(new byte[] {9}, obj.GetLargeAttribute(0x101L));
        assertEquals(8L, obj.GetSmallAttribute(0x166L));
        assertFalse(obj.GetBooleanAttribute(0x162L));
    }

    @Test
    void locatePersistAliasDateAndDestroy() throws Exception {
        LunaKey key = newKey(2);
        // A freshly injected key is a session object, so it is not persistent and no alias finds
        // it yet.
        LunaTokenObject obj = LunaTokenObject.LocateObjectByHandle(key.GetKeyHandle());
        assertFalse(obj.IsObjectPersistent());
        String alias = "token-object-" + System.nanoTime();
        assertNull(LunaTokenObject.LocateObjectByAlias(alias));

        long before = System.currentTimeMillis();
        // Read before MakePersistent: the cached null must not outlive it
        assertNull(obj.GetDateMadePersistent());
        // MakePersistent stores the alias as the object's label, checked below, and records a time
        // that must lie between before and now.
        obj.MakePersistent(alias);
        Date made = obj.GetDateMadePersistent();
        assertTrue(obj.IsObjectPersistent());
        assertEquals(alias, obj.GetAlias());
        assertTrue(made.getTime() >= before && made.getTime() <= System.currentTimeMillis());
        // Every reference follows the object to its persistent handle
        assertEquals(obj.GetHandle(), key.GetKeyHandle());
        assertEquals(obj.GetHandle(), LunaTokenObject.LocateObjectByAlias(alias).GetHandle());
        assertEquals(obj.GetHandle(), LunaTokenObject.LocateKeyByAlias(alias).GetHandle());
        assertEquals(obj.GetHandle(), LunaTokenObject.LocateObjectByFingerprint(obj.GetFingerprint()).GetHandle());
        assertEquals(alias, new String(LunaTokenObject.LocateObjectByAlias(alias).GetLargeAttribute(CKA.LABEL)));

        // Once destroyed, reads through obj throw LunaException and the alias finds nothing.
        obj.DestroyObject();
        assertThrows(LunaException.class, obj::GetAlias);
        assertNull(LunaTokenObject.LocateObjectByAlias(alias));
    }

    @Test
    @SuppressWarnings("deprecation")
    void invalidObjectsAreRefused() {
        // The deprecated no-argument object, a handle that does not exist, a null alias and a
        // negative slot are each refused with LunaException, not with null or a runtime error.
        assertThrows(LunaException.class, () -> new LunaTokenObject().GetClassAndType());
        assertThrows(LunaException.class, () -> LunaTokenObject.LocateObjectByHandle(Integer.MAX_VALUE));
        assertThrows(LunaException.class, () -> LunaTokenObject.LocateObjectByAlias(null));
        assertThrows(LunaException.class, () -> LunaTokenObject.LocateObjectByHandle(1, -1));
    }

    @Test
    void logoutAndReleaseDropReferences() throws Exception {
        LunaTokenObject released = LunaTokenObject.LocateObjectByHandle(newKey(3).GetKeyHandle());
        // releaseKey marks the reference as released by setting its handle to -1.
        slots.releaseKey(released);
        assertEquals(-1, released.GetHandle());

        assertTrue(slots.login(2, "copin2"));
        try {
            // Keys made while slot 2 is the default live on slot 2, and logging slot 2 out sets
            // their references' handles to -1.
            slots.setDefaultSlot(2);
            LunaTokenObject onSlot2 = LunaTokenObject.LocateObjectByHandle(newKey(4).GetKeyHandle());
            assertEquals(2, onSlot2.getSlot());
            slots.logout(2);
            assertEquals(-1, onSlot2.GetHandle());
        } finally {
            // Logs slot 2 out again and restores slot 1 as default, so a failure cannot leave
            // state for later tests. A repeated logout of slot 2 is tolerated, as in the slot
            // manager tests' tear-down.
            slots.logout(2);
            slots.setDefaultSlot(1);
        }
    }

    @Test
    void fullPartitionIsReported() throws Exception {
        // Slot 2 fills within three persistent objects. The loop stops at the first LunaException,
        // which must be the subclass LunaPartitionFullException, and a null result shows as "null"
        // in the message.
        assertTrue(slots.login(2, "copin2"));
        try {
            slots.setDefaultSlot(2);
            LunaException full = null;
            for (int i = 0; i < 3 && full == null; i++) {
                try {
                    newKey(10 + i).MakePersistent("full-" + i);
                } catch (LunaException e) {
                    full = e;
                }
            }
            assertTrue(full instanceof LunaPartitionFullException, String.valueOf(full));
        } finally {
            slots.logout(2);
            slots.setDefaultSlot(1);
        }
    }

    @Test
    void auditDeletesUnreferencedSessionObjects() throws Exception {
        // Only the handle is kept, so the injected key object becomes unreachable. The loop asks
        // for garbage collection every half second for up to 30 seconds until reading the handle
        // fails with the expected CKR value, showing the audit thread deleted it.
        int handle = newKey(5).GetKeyHandle();
        LunaAPI api = slots.getLunaAPI();
        // A session of its own on slot 1 reads the handle, and the finally block frees it.
        LunaSession session = LunaSessionManager.getSession(1);
        try {
            long deadline = System.currentTimeMillis() + 30000;
            boolean deleted = false;
            while (!deleted && System.currentTimeMillis() < deadline) {
                System.gc();
                Thread.sleep(500);
                try {
                    api.GetInitialAttributes(session.GetSessionHandle(), handle);
                } catch (LunaCryptokiException e) {
                    assertEquals(0x82, e.GetCKRValue());
                    deleted = true;
                }
            }
            assertTrue(deleted, "the audit thread did not delete the session object");
        } finally {
            session.Free();
        }
    }
}

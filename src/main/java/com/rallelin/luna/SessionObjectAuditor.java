package com.rallelin.luna;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Daemon that deletes session objects from the HSM once no LunaTokenObject for their handle is
 * still reachable.
 */
class SessionObjectAuditor extends Thread {

    private static SessionObjectAuditor instance;

    /**
     * Milliseconds between audit passes.
     */
    private static final int AUDIT_PERIOD = 5000;
    private LunaSession session;

    private static final LunaAPI lapi = new LunaAPI();

    /**
     * Once set, audits still prune the registry but no longer delete keys.
     */
    private boolean stopAudit = false;

    private static final boolean DEBUG = false;

    /**
     * Weak references let garbage collection show when a handle is unused. An emptied set marks
     * that handle for deletion.
     */
    private final ConcurrentMap<ObjectHandle, Set<WeakReference<LunaTokenObject>>> HANDLE_REGISTRY = new ConcurrentHashMap<>();
    /**
     * Strong references to newly added objects. With refGuardExit, this keeps a new object alive
     * through the next two audit passes, so it can't be reported dead right after creation.
     */
    private Set<LunaTokenObject> refGuardEntry = new HashSet<>();
    private final AtomicReference<Set<LunaTokenObject>> refGuardExit = new AtomicReference<>(new HashSet<LunaTokenObject>());
    private final Lock REG_LOCK = new ReentrantLock();

    private static PrintStream ps = null;

    /**
     * Lazily created. The thread is not started here.
     */
    static synchronized SessionObjectAuditor getInstance() {
        if (instance == null) {
            instance = new SessionObjectAuditor();
        }
        return instance;
    }

    private SessionObjectAuditor() {
        super("SessionObjectAuditor");

        // Daemon, so the auditor never keeps the JVM running.
        setDaemon(true);
    }

    @Override
    public void run() {

        while (true) {
            try {
                Thread.sleep(AUDIT_PERIOD);
            } catch (final InterruptedException e) {
                log("Delete auditor interrupted");
            }

            try {
                auditTable();
            } catch (final Exception e) {
                log("Exception caught while auditing: " + e.getMessage());
            }
        }
    }


    private void auditTable() {

        try {
            // Bounded wait. A skipped pass simply happens again after the next period.
            if (!REG_LOCK.tryLock(2000, TimeUnit.MILLISECONDS)) {
                // Give up if the lock can't be acquired in time
                return;
            }
        } catch (final InterruptedException e) {
            // We may have been interrupted from another function
            return;
        }

        try {
            final Map<Integer, List<ObjectHandle>> objectsBySlot = pruneTable();

            for (final Map.Entry<Integer, List<ObjectHandle>> entry : objectsBySlot.entrySet()) {
                // DeleteKeys works on one slot's session, so the session follows the slot being
                // processed.
                setSession(entry.getKey());

                final List<ObjectHandle> zombies = entry.getValue();
                // Remove records
                for (final ObjectHandle oh : zombies) {
                    // Records are removed before deleting, so a failed delete is never retried.
                    HANDLE_REGISTRY.remove(oh);
                }

                if (!stopAudit) {
                    // Destroy!
                    final int[] handles = new int[zombies.size()];
                    for (int i = 0; i < handles.length; ++i) {
                        handles[i] = zombies.get(i).handle;
                    }
                    try {
                        lapi.DeleteKeys(session.GetSessionHandle(), handles);
                    } catch (final LunaException e) {
                    }
                }
            }

            // Get the exit guard ready to become the new entry guard
            refGuardExit.get().clear();
            // Swap: the just-cleared exit set becomes the new entry set, and this pass's entries
            // move to exit until the next pass clears them.
            refGuardEntry = refGuardExit.getAndSet(refGuardEntry);
        } finally {
            REG_LOCK.unlock();
        }
    }

    /**
     * Returns the handles whose weak references have all been cleared, grouped by slot. Removal
     * from the registry happens in auditTable.
     */
    private Map<Integer, List<ObjectHandle>> pruneTable() {
        // Remove dead references and find dead objects
        final Map<Integer, List<ObjectHandle>> objectsBySlot = new HashMap<>();
        for (final Map.Entry<ObjectHandle, Set<WeakReference<LunaTokenObject>>> entry : HANDLE_REGISTRY.entrySet()) {

            final Set<WeakReference<LunaTokenObject>> refs = entry.getValue();

            // We can't remove from the iterator while it's in the enhanced for loop
            synchronized (refs) {
                final Iterator<WeakReference<LunaTokenObject>> iter = refs.iterator();
                while (iter.hasNext()) {
                    if (iter.next().get() == null) {
                        iter.remove();
                    }
                }
            }

            // Remember this set if the last dead ref was just removed
            if (refs.isEmpty()) {
                final ObjectHandle h = entry.getKey();
                List<ObjectHandle> l = objectsBySlot.get(h.slot);
                if (l == null) {
                    l = new ArrayList<>();
                    objectsBySlot.put(h.slot, l);
                }
                l.add(h);
            }
        }
        return objectsBySlot;
    }

    /**
     * Add an object reference for auditing
     *
     * @param object the object to audit
     */
    void addReference(final LunaTokenObject object) {

        // Make sure it's a valid handle
        final int handle = object.GetHandle();
        if (handle <= 0) {
            return;
        }

        // Held as auditTable holds it, so the guard set is not swapped or an emptied set removed
        // while this adds to it
        REG_LOCK.lock();
        try {
            // Add to the guard entry
            refGuardEntry.add(object);

            // Make a ref for the new object
            final WeakReference<LunaTokenObject> wref = new WeakReference<>(object);
            Set<WeakReference<LunaTokenObject>> refs = new HashSet<>(1);
            refs.add(wref);

            final ObjectHandle oh = new ObjectHandle(handle, object.getSlot());
            // Set the refs
            refs = HANDLE_REGISTRY.putIfAbsent(oh, refs);
            if (refs != null) {
                // Add to the existing refs
                synchronized (refs) {
                    refs.add(wref);
                }
            }
        } finally {
            REG_LOCK.unlock();
        }
    }

    /**
     * Deletes an object from the HSM, and releases all references.
     *
     * @param object the object being deleted
     * @param newHandle the new handle if this is for a make persistent, -1 if it is not
     */
    void delete(final LunaTokenObject object, final int newHandle) {
        final int handle = object.GetHandle();

        // Make sure it's a valid handle
        if (handle <= 0) {
            return;
        }
        final int slot = object.getSlot();

        // Remove all of the references and invalidate
        final Set<WeakReference<LunaTokenObject>> refs = HANDLE_REGISTRY.remove(new ObjectHandle(handle, slot));
        if (refs != null) {
            invalidateAll(refs, newHandle);
        }

        // Delete the object
        setSession(slot);
        // Runs for both plain deletion and make-persistent. In both cases the old handle is gone
        // afterwards.
        lapi.DeleteKey(session.GetSessionHandle(), handle);
    }

    /**
     * Releases all references to an object
     *
     * @param object the object being released
     */
    void release(final LunaTokenObject object) {

        final int handle = object.GetHandle();

        // Make sure it's a valid handle
        if (handle <= 0) {
            return;
        }
        final int slot = object.getSlot();

        // Remove all of the references and invalidate
        final Set<WeakReference<LunaTokenObject>> refs = HANDLE_REGISTRY.remove(new ObjectHandle(handle, slot));
        if (refs != null) {
            invalidateAll(refs, LunaTokenObject.INVALID_HANDLE);
        }
    }

    /**
     * Clears all of the references for objects in a slot
     * @param slotId the slot being cleared
     */
    void clearReferences(final int slotId) {
        REG_LOCK.lock();
        try {
            for (final ObjectHandle h : HANDLE_REGISTRY.keySet()) {
                if (h.slot == slotId) {
                    // ConcurrentHashMap's key iterator tolerates this removal during iteration.
                    invalidateAll(HANDLE_REGISTRY.remove(h), LunaTokenObject.INVALID_HANDLE);
                }
            }
        } finally {
            REG_LOCK.unlock();
        }
    }

    /**
     * Decides between invalidation and updating of handles for a set of references
     * @param invalidObjects the references to update
     * @param newHandle the new handle, or -1 to mark the objects deleted
     */
    private void invalidateAll(final Set<WeakReference<LunaTokenObject>> invalidObjects, final int newHandle) {
        synchronized (invalidObjects) {
            for (final WeakReference<LunaTokenObject> ref : invalidObjects) {
                final LunaTokenObject invalidObject = ref.get();
                if (invalidObject != null) {
                    if (newHandle == LunaTokenObject.INVALID_HANDLE) {
                        invalidObject.setDeleted();
                    } else {
                        invalidObject.setNewHandle(newHandle);
                    }
                }
            }
        }
    }

    void shutdown() {
        stopAudit = true;
        if (session != null) {
            session.Free();
        }
    }

    /**
     * One session is reused across calls. It is replaced when invalid, and freed first when it
     * belongs to another slot.
     */
    private void setSession(final int slotID) {
        if (session == null || !session.StillValid()) {
            session = LunaSessionManager.getSession(slotID);
        } else if (session.getSlot() != slotID) {
            session.Free();
            session = LunaSessionManager.getSession(slotID);
        }
    }

    private void log(final String msg) {
        if (ps != null) {
            ps.println(msg);
            ps.flush();
        }
    }

    /**
     * Equality and hash use the handle and the slot, as each slot numbers its objects itself.
     */
    private class ObjectHandle {
        final int handle;
        final int slot;

        ObjectHandle(final int handle, final int slot) {
            this.handle = handle;
            this.slot = slot;
        }

        @Override
        public boolean equals(final Object o) {

            if (this == o) {
                return true;
            }

            if (o == null) {
                return false;
            }

            if (o instanceof ObjectHandle) {
                return this.handle == ((ObjectHandle) o).handle && this.slot == ((ObjectHandle) o).slot;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return 31 * this.handle + this.slot;
        }
    }
}

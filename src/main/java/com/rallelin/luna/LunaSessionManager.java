/*
 * Hands out sessions per slot number and pools freed ones in a map of stacks, guarded by
 * synchronizing on the map. getSession pops until it finds a session still open and otherwise
 * opens a new one. release pushes only while caching is on and the session is open. Caching is
 * checked on every call, so turning it off stops reuse at once, while sessions already pooled stay
 * in the map.
 */
package com.rallelin.luna;

import com.rallelin.luna.provider.key.LunaKey;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out sessions by slot. While session caching is enabled, freed sessions are kept per slot
 * and reused.
 */
public class LunaSessionManager {

    private static final Map<Integer, Deque<LunaSession>> freeSessions = new HashMap<>();

    private LunaSessionManager() {
    }

    /**
     * @param slot the slot to open the session on
     * @return a session on that slot, which the caller must free
     */
    public static LunaSession getSession(final int slot) {
        if (LunaSlotManager.isSessionCachingEnabled()) {
            synchronized (freeSessions) {
                final Deque<LunaSession> pool = freeSessions.get(slot);
                // Closed sessions popped here are dropped; the loop stops when the slot has no
                // pool or the pool is empty.
                while (pool != null && !pool.isEmpty()) {
                    final LunaSession session = pool.pop();
                    if (session.StillValid()) {
                        return session;
                    }
                }
            }
        }
        // The session is opened outside the lock, so a slow HSM call does not block other threads.
        return new LunaSession(slot);
    }

    /**
     * @return a session on the default slot
     */
    public static LunaSession getSession() {
        return getSession(LunaSlotManager.getInstance().getDefaultSlot());
    }

    /**
     * @return a session on the slot that holds the key
     */
    public static LunaSession getSession(final LunaKey key) {
        return getSession(key.getSlot());
    }

    /**
     * Keeps a freed session for reuse.
     *
     * @return false if the session was not kept and should be closed
     */
    static boolean release(final LunaSession session) {
        if (!LunaSlotManager.isSessionCachingEnabled() || !session.StillValid()) {
            return false;
        }
        synchronized (freeSessions) {
            // push and pop both work at the head, so the most recently freed session is reused
            // first.
            freeSessions.computeIfAbsent(session.getSlot(), k -> new ArrayDeque<>()).push(session);
        }
        return true;
    }
}

/*
 * Owns one PKCS#11 session handle, opened in the constructor, and an open flag. Free hands the
 * session to LunaSessionManager, and if the manager does not keep it, shutdown closes the handle.
 * mOpen makes the close run once, and pooled sessions are checked against it before reuse.
 */
package com.rallelin.luna;

/**
 * A session opened on one slot of the HSM. Callers obtain sessions from LunaSessionManager and
 * return them with Free().
 * <P>
 * Sessions are built inside the LunaSlotManager constructor, so this class uses its own LunaAPI
 * (the device state is shared) rather than LunaSlotManager.getInstance().
 */
public class LunaSession {

    private static final LunaAPI lunaAPI = new LunaAPI();

    private final int mSlot;

    private final int mSessionHandle;

    /**
     * Cleared by shutdown; a closed session is never handed out again.
     */
    private boolean mOpen;

    /**
     * OpenSession runs before any field is set, so if it throws, no session object exists.
     */
    LunaSession(final int slot) {
        mSessionHandle = lunaAPI.OpenSession(slot);
        mSlot = slot;
        mOpen = true;
    }

    /**
     * Returns a session on the default slot.
     *
     * @return a session that the caller must free
     */
    public static LunaSession GetNewInstance() {
        return LunaSessionManager.getSession();
    }

    public int GetSessionHandle() {
        return mSessionHandle;
    }

    public int getSlot() {
        return mSlot;
    }

    /**
     * Hands the session back for reuse while session caching is on; otherwise closes it.
     */
    public void Free() {
        // release refuses when caching is off or the session is already closed; both cases lead
        // here, and in the second one shutdown does nothing.
        if (!LunaSessionManager.release(this)) {
            shutdown();
        }
    }

    public boolean StillValid() {
        return mOpen;
    }

    /**
     * Closes the session on the HSM. A second call does nothing.
     */
    public void shutdown() {
        if (mOpen) {
            mOpen = false;
            lunaAPI.CloseSession(mSessionHandle);
        }
    }
}

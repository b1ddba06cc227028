/*
 * Tracks one slot's login: the session carrying it, the role, and a lazily made wrapping key
 * handle. login records the role only after the HSM accepts the PIN. logout undoes all three, so
 * the first getWrappingKeyHandle after a new login generates a new key. isLoggedIn answers from
 * mRole alone, without asking the HSM.
 */
package com.rallelin.luna;

/**
 * A slot the user is logged in to. The slot keeps the session that carries its login.
 * <P>
 * Slots are built inside the LunaSlotManager constructor, so this class uses its own LunaAPI
 * (the device state is shared) rather than LunaSlotManager.getInstance().
 */
class LunaSlot {

    private static final LunaAPI lunaAPI = new LunaAPI();

    private final int mSlotNumber;

    private LunaSession mSession;

    /**
     * Null while not logged in.
     */
    private UserRole mRole;

    private int mWrappingKeyHandle = -1;

    LunaSlot(final int slotNumber) {
        mSlotNumber = slotNumber;
    }

    /**
     * Adopts a session found logged in; the state is the PKCS#11 session state (1, 3 or 4).
     */
    LunaSlot(final int slotNumber, final LunaSession session, final int state) {
        mSlotNumber = slotNumber;
        mSession = session;
        // State 1 maps to CRYPTO_USER; 3 and 4 both map to USER.
        mRole = (state == 1) ? UserRole.CRYPTO_USER : UserRole.USER;
    }

    int getSlotNumber() {
        return mSlotNumber;
    }

    boolean login(final UserRole role, final String pin) {
        try {
            // An open session is reused, so repeated logins go to the same handle; a missing or
            // closed one is replaced.
            if (mSession == null || !mSession.StillValid()) {
                mSession = new LunaSession(mSlotNumber);
            }
            lunaAPI.Login(mSession.GetSessionHandle(), role.getPkcsUserType(), pin);
        } catch (final LunaCryptokiException e) {
            // On failure mRole keeps its earlier value, and a session opened above stays in
            // mSession.
            return false;
        }
        mRole = role;
        return true;
    }

    void logout() {
        if (mSession != null) {
            // Logout is sent to the HSM only when a role is recorded; the session is closed either
            // way.
            if (mRole != null) {
                lunaAPI.Logout(mSession.GetSessionHandle());
            }
            mSession.shutdown();
            mSession = null;
        }
        mRole = null;
        mWrappingKeyHandle = -1;
    }

    boolean isLoggedIn() {
        return mRole != null;
    }

    /**
     * Compares PKCS#11 user types, so USER and CRYPTO_OFFICER count as the same login.
     */
    boolean isLoggedIn(final UserRole role) {
        return mRole != null && mRole.getPkcsUserType() == role.getPkcsUserType();
    }

    boolean isFipsMode() {
        return lunaAPI.IsFipsMode(mSlotNumber);
    }

    int getCurrentObjectCount() {
        return lunaAPI.GetObjectCount(mSlotNumber);
    }

    /**
     * The slot's AES wrapping key, generated on the HSM on first use and kept while logged in.
     */
    synchronized int getWrappingKeyHandle() {
        // The handle starts at -1 and logout resets it there, so any value up to 0 means no key
        // yet; when not logged in, -1 is returned. synchronized stops two threads from each
        // generating a key.
        if (mWrappingKeyHandle <= 0 && isLoggedIn()) {
            mWrappingKeyHandle = lunaAPI.GenerateKey(mSession.GetSessionHandle(), 0x1080L, 32);
        }
        return mWrappingKeyHandle;
    }
}

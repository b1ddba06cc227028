/*
 * Takes a snapshot of a slot's HA group counts. The constructor queries the HSM once through the
 * shared LunaAPI and every getter reads only the stored values, so a new instance is needed to see
 * a change.
 */
package com.rallelin.luna;

/**
 * The high-availability status of a slot as the HSM reports it: how many members the slot's HA
 * group has and how many of them are up.
 */
public class LunaHAStatus {

    private final int mSlot;

    private final int mMembers;

    private final int mMembersUp;

    public LunaHAStatus(final int slot) {
        // Element 0 is the member count and element 1 the count that is up; the query runs before
        // any field is set.
        final int[] status = LunaSlotManager.getInstance().getLunaAPI().GetHAStatus(slot);
        mSlot = slot;
        mMembers = status[0];
        mMembersUp = status[1];
    }

    public int getSlot() {
        return mSlot;
    }

    /**
     * @return true if the slot is an HA group (more than one member)
     */
    public boolean isHASlot() {
        return mMembers > 1;
    }

    /**
     * @return true if every member of the slot is up
     */
    public boolean isOK() {
        // A 3-member group with 2 up gives false, while a single member that is up gives 1 == 1,
        // true.
        return mMembersUp == mMembers;
    }

    public int getMemberCount() {
        return mMembers;
    }

    public int getMembersUp() {
        return mMembersUp;
    }

    @Override
    public String toString() {
        return "LunaHAStatus(slot " + mSlot + ": " + mMembersUp + " of " + mMembers + " members up)";
    }
}

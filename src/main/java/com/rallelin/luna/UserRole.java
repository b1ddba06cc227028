package com.rallelin.luna;

/**
 * The UserRole enumeration defines the different types of HSM users that can exist on
 * a HSM.
 */
public enum UserRole {

        /** The user role. */
        USER (0x00000001L),

        /** The Crypto Officer role. */
        CRYPTO_OFFICER (0x00000001L),

        /** The Limited User role. */
        LIMITED_USER (0x80000001L),

        /** The Crypto User role. */
        CRYPTO_USER (0x80000001L),

        /** The none. */
        NONE (-0x00000002L);

    /** The pkcs user type. */
    long pkcsUserType;

    /**
     * Instantiates a new user role.
     *
     * @param pkcsUserType the pkcs user type
     */
    UserRole(final long pkcsUserType) {
        this.pkcsUserType = pkcsUserType;
    }


    /**
     * Gets the pkcs user type.
     *
     * @return the pkcs user type
     */
    long getPkcsUserType() {
        return this.pkcsUserType;
    }


    /**
     * Get the first role associated with the given pkcs user
     * type.
     *
     * @param pkcsUserType the pkcs user type
     * @return the matching role
     * @throws LunaException if no role matches the given type
     */
    static UserRole getRole(final long pkcsUserType) {
        // Values are shared in pairs, so this returns USER for 0x1 and LIMITED_USER for
        // 0x80000001. CRYPTO_OFFICER and CRYPTO_USER are never returned.
        for (final UserRole r : UserRole.values()) {
            if (r.getPkcsUserType() == pkcsUserType) {
                return r;
            }
        }
        // The value is shown in hex. For example, 0x2 gives "No user role matching value 2".
        throw new LunaException("No user role matching value " + Long.toHexString(pkcsUserType));
    }


}

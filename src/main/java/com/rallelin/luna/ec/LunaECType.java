package com.rallelin.luna.ec;

/**
 * Enumeration of possible field types.
 */
enum LunaECType {
    /** Type prime. */
    P(1),
    /** Type binary with basis. */
    B(2),
    /** Type prime deprecated. */
    PD(5),
    /** Type binary deprecated. */
    BD(6);

    /**
     * add() in LunaNamedCurve builds prime fields for P and PD and binary fields for B and BD.
     */
    private final int id;

    private LunaECType(int id) {
        this.id = id;
    }

    /**
     * Get context type id.
     *
     * @return the id
     */
    public int getId() {
        return id;
    }
}

/*
 * Marks a token key as private so it can be passed where JCA expects a PrivateKey; all behaviour
 * comes from LunaKey.
 */
package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaTokenObject;

import java.security.PrivateKey;

/**
 * A private key held on the HSM.
 */
public class LunaPrivateKey extends LunaKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    LunaPrivateKey(final LunaTokenObject object) {
        super(object);
    }
}

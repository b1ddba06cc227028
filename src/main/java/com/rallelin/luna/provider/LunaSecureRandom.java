/*
 * Implements SecureRandomSpi by asking the HSM for bytes. Each request takes a session from
 * LunaSessionManager, generates exactly the requested count through the Luna API and frees the
 * session. Seed generation goes through the same path, and seeds supplied by callers are dropped.
 */
package com.rallelin.luna.provider;

import com.rallelin.luna.LunaSession;
import com.rallelin.luna.LunaSessionManager;
import com.rallelin.luna.LunaSlotManager;

import java.security.SecureRandomSpi;

/**
 * SecureRandom "LunaRNG": random bytes from the HSM of the default slot.
 */
public class LunaSecureRandom extends SecureRandomSpi {

    private static final long serialVersionUID = 1L;

    /**
     * The HSM seeds itself; a caller's seed is not used.
     */
    @Override
    protected void engineSetSeed(final byte[] seed) {
    }

    @Override
    protected void engineNextBytes(final byte[] bytes) {
        // A session is taken per call and never cached, so every request pays for one acquire and
        // one free.
        final LunaSession session = LunaSessionManager.getSession();
        try {
            final byte[] random = LunaSlotManager.getInstance().getLunaAPI().GenerateRandom(session.GetSessionHandle(),
                bytes.length);
            // The SPI contract fills the caller's array in place, so the HSM output is copied into
            // it rather than returned.
            System.arraycopy(random, 0, bytes, 0, bytes.length);
        } finally {
            // The finally block frees the session even when generation or the copy throws.
            session.Free();
        }
    }

    @Override
    protected byte[] engineGenerateSeed(final int numBytes) {
        final byte[] seed = new byte[numBytes];
        // A seed is simply numBytes fresh random bytes from the same HSM path.
        engineNextBytes(seed);
        return seed;
    }
}

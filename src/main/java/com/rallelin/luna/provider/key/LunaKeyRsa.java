/*
 * An RSA private key on the token whose public modulus is read back to report the key size.
 */
package com.rallelin.luna.provider.key;

import com.rallelin.luna.LunaTokenObject;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;

/**
 * An RSA private key held on the HSM. Its modulus is public and read from the token.
 */
public class LunaKeyRsa extends LunaPrivateKey implements RSAKey {

    private static final long serialVersionUID = 1L;

    LunaKeyRsa(final LunaTokenObject object) {
        super(object);
    }

    /**
     * Reads the token on every call; the signum of 1 keeps a high top bit from making the value
     * negative.
     */
    public BigInteger getModulus() {
        // CKA_MODULUS
        return new BigInteger(1, getTokenObject().GetLargeAttribute(0x120L));
    }

    @Override
    public int getKeySize() {
        // Gives the bit length of the modulus, so a 256-byte modulus gives 2048.
        return getModulus().bitLength();
    }
}

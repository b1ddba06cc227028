package com.rallelin.luna.provider.cipher;

/**
 * Cipher implementation for AES in ECB mode on the HSM.
 */
public class LunaCipherAESEcb
        extends LunaCipherIvEcb {
    /**
     * Construct the Cipher class to support the specified AES algorithm
     */
    public LunaCipherAESEcb() {
        // Passes mechanism 4225L, key algorithm AES and 16-byte blocks to LunaCipherIvEcb.
        super(4225L, "AES", 16);
    }
}

package com.rallelin.luna.provider.cipher;

/**
 * Cipher implementation for AES in CBC mode without padding on the HSM.
 */
public class LunaCipherAESCbc
        extends LunaCipherIv {
    /**
     * Construct the Cipher class to support the specified AES algorithm
     */
    public LunaCipherAESCbc() {
        // Mechanism 4226L, unpadded, so update output is rounded up to 16-byte blocks.
        super(4226L, "AES", "NoPadding", 16);
    }
}

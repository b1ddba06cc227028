package com.rallelin.luna.provider.cipher;

/**
 * Cipher implementation for AES in CBC mode with PKCS5 padding on the HSM.
 */
public class LunaCipherAESCbcPad
        extends LunaCipherIv {
    /**
     * Construct the Cipher class to support the specified AES algorithm
     */
    public LunaCipherAESCbcPad() {
        // PKCS5Padding makes output sizes round up to the next 16-byte block.
        super(4229L, "AES", "PKCS5Padding", 16);
    }
}

/*
 * Reports a failed HSM call and keeps the return code both in the message and for GetCKRValue.
 */
package com.rallelin.luna;

/**
 * Unchecked exception carrying the PKCS#11 return code (CK_RV) of a failed HSM call.
 */
public class LunaCryptokiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The CK_RV as a signed 32-bit value, so vendor codes such as 0x8000001B are negative.
     */
    private final int ckrValue;

    public LunaCryptokiException(String message, int ckrValue) {
        // toHexString prints the unsigned bit pattern, so a negative code shows as eight hex
        // digits; for example, -1 prints as ffffffff.
        super(message + " (CKR 0x" + Integer.toHexString(ckrValue) + ")");
        this.ckrValue = ckrValue;
    }

    public int GetCKRValue() {
        return ckrValue;
    }
}

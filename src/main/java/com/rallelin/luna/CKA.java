/*
 * Groups PKCS#11 attribute type codes as long constants; the private constructor prevents
 * instances.
 */
package com.rallelin.luna;

/**
 * PKCS#11 attribute types (CKA_*) used by the provider.
 */
public final class CKA {

    public static final long CLASS = 0x0L;

    public static final long TOKEN = 0x1L;

    public static final long LABEL = 0x3L;

    public static final long KEY_TYPE = 0x100L;

    private CKA() {
    }
}

/*
 * Base unchecked error of the provider. Extending ProviderException lets JCA callers catch it as a
 * provider failure, and the three constructors mirror the parent's.
 */
package com.rallelin.luna;

import java.security.ProviderException;

/**
 * Unchecked exception for errors of the Luna provider and its helper API.
 */
public class LunaException extends ProviderException {

    private static final long serialVersionUID = 1L;

    public LunaException(String message) {
        super(message);
    }

    public LunaException(String message, Throwable cause) {
        super(message, cause);
    }

    public LunaException(Throwable cause) {
        super(cause);
    }
}

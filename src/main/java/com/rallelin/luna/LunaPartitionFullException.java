/*
 * Distinct subtype for a full partition, so callers can catch that case apart from other
 * LunaExceptions; it always takes a message and a cause.
 */
package com.rallelin.luna;

/**
 * Thrown when the partition's object storage limit has been reached.
 */
public class LunaPartitionFullException extends LunaException {

    private static final long serialVersionUID = 1L;

    public LunaPartitionFullException(String message, Throwable cause) {
        super(message, cause);
    }
}

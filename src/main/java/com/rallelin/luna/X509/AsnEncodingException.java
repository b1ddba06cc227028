package com.rallelin.luna.X509;

/**
 * Indicates a problem with encoding the requested ASN.1 item types into ASN.1
 * DER representation.
 */
public class AsnEncodingException extends RuntimeException {

    /**
     * Default constructor for this exception, to provide a message as to what
     * caused the exception.
     * 
     * @param errorDetail the cause of the generation of this exception.
     */
    AsnEncodingException(String errorDetail) {
        // This is unchecked, so encoding methods throw it without declaring it. The constructor is
        // package-private, so only this package creates it.
        super(errorDetail);
    }
}

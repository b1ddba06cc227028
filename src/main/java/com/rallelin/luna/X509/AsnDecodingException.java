package com.rallelin.luna.X509;

/**
 * Runtime exception thrown by the ASN classes when there's an error
 * decoding a DER encoded object.
 * 
 * 
 */
public class AsnDecodingException extends RuntimeException {

	/**
	 * Unchecked, with package-private constructors, so only classes in this package create it.
	 */
	AsnDecodingException(String reason) {
		super(reason);
	}

	AsnDecodingException(String reason, Throwable cause) {
		super(reason, cause);
	}
}

/*
 * Represents a subject unique identifier: a bit string that behaves as AsnBitString in every
 * constructor but reports its own tag, so AsnTBSCertificate can match it after the issuer ID
 * check.
 */
package com.rallelin.luna.X509;

public class AsnUniqueIDSubject extends AsnBitString {
    
    // Constructors
    
    public AsnUniqueIDSubject() {}
    
    public AsnUniqueIDSubject (byte[] encVal, int offset) {
	super (encVal, offset);
    }
    
    public AsnUniqueIDSubject (byte[] encVal, int offset, int len) {
	super (encVal, offset, len);
    }
    
    public AsnUniqueIDSubject (byte[] encVal) {
	super (encVal);
    }
    
    public AsnUniqueIDSubject (byte[] encVal, int offset, int len, AsnBase content) {
	super (encVal, offset, len, content);
    }
    
    public AsnUniqueIDSubject (byte[] encVal, AsnBase content) {
	super (encVal, content);
    }
    
    // Methods
    private static final byte[] AsnUIDSubjectTag = {(byte)0x82};
    
    /**
     * 0x82 is the context-specific, primitive tag number 2, used for the implicitly tagged subject
     * unique ID.
     */
    public
	byte[] SubclassTag()
	{ return AsnUIDSubjectTag; }
    
}

/*
 * Represents an issuer unique identifier: a bit string that behaves as AsnBitString in every
 * constructor but reports its own tag, so AsnTBSCertificate can tell it apart from the other
 * optional fields.
 */
package com.rallelin.luna.X509;

public class AsnUniqueIDIssuer extends AsnBitString {
    
    // Constructors
    
    public AsnUniqueIDIssuer() {}
    
    public AsnUniqueIDIssuer (byte[] encVal, int offset) {
	super (encVal, offset);
    }
    
    public AsnUniqueIDIssuer (byte[] encVal, int offset, int len) {
	super (encVal, offset, len);
    }
    
    public AsnUniqueIDIssuer (byte[] encVal) {
	super (encVal);
    }
    
    public AsnUniqueIDIssuer (byte[] encVal, int offset, int len, AsnBase content) {
	super (encVal, offset, len, content);
    }
    
    public AsnUniqueIDIssuer (byte[] encVal, AsnBase content) {
	super (encVal, content);
    }
    
    // Methods
    private static final byte[] AsnUIDIssuerTag = {(byte)0x81};
    
    /**
     * 0x81 is the context-specific, primitive tag number 1, used for the implicitly tagged issuer
     * unique ID.
     */
    public
	byte[] SubclassTag()
	{ return AsnUIDIssuerTag; }
}

/*
 * Converts between java.util.Date and the contents of an ASN.1 GeneralizedTime (tag 0x18). The
 * form is always the 15-character UTC text yyyyMMddHHmmssZ. EncodeValue formats mDate in GMT and
 * passes the bytes to Initialize. DecodeValue parses the same pattern strictly and rejects
 * everything else.
 */
package com.rallelin.luna.X509;


public class AsnGeneralizedTime extends AsnTime {
    
    
    public AsnGeneralizedTime() {}
    
    public AsnGeneralizedTime (java.util.Date d) 
    {
	super(d);
    }
    
    public AsnGeneralizedTime (byte[] encVal, int offset, int len) {
	super (encVal, offset, len);
    }
    
    public AsnGeneralizedTime (byte[] encVal) {
	super (encVal, 0, encVal.length);
    }
    
    private static final byte AsnGeneralizedTimeTag[] = {0x18};
    
    public byte[] SubclassTag() 
    { return AsnGeneralizedTimeTag; }
    
    
    /**
     * Writes YYYYMMDDHHMMSSZ in GMT, with seconds and no fraction (RFC 5280 4.1.2.5.2).
     */
    protected void 
	EncodeValue() {
	// Locale.ROOT keeps the digits ASCII whatever the default locale is.
	java.text.SimpleDateFormat theFmt = new java.text.SimpleDateFormat("yyyyMMddHHmmss'Z'", java.util.Locale.ROOT);
	theFmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
	Initialize (theFmt.format(mDate).getBytes());
    }
    
    
    /**
     * Accepts exactly YYYYMMDDHHMMSSZ.
     */
    protected void DecodeValue(byte[] encVal, AsnBase content) {
	java.text.SimpleDateFormat theFmt = new java.text.SimpleDateFormat("yyyyMMddHHmmss'Z'", java.util.Locale.ROOT);
	theFmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
	// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
	// over.
	theFmt.setLenient(false);
	java.text.ParsePosition pos = new java.text.ParsePosition(0);
	java.lang.String theStr = new java.lang.String (encVal);
	mDate = theFmt.parse(theStr, pos);
	// The length must be exactly 15 bytes, so fractional seconds or an offset such as +0100 fail.
	// The position check also rejects trailing text the parser stopped before.
	if (encVal.length != 15 || mDate == null || pos.getIndex() != encVal.length)
	    throw new AsnDecodingException ("Couldn't parse date from GeneralizedTime");
    }
}

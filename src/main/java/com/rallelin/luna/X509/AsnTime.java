package com.rallelin.luna.X509;

//
//Time ::= CHOICE {
//         utcTime        UTCTime,
//         generalTime    GeneralizedTime }
//

public abstract class AsnTime extends AsnBase {
    
    /**
     * Base for the UTCTime/GeneralizedTime choice. mDate is null until set or decoded.
     */
    protected java.util.Date mDate;
    
    
    // Constructors
    public AsnTime() {
	mDate = null; 
    }
    
    /**
     * Encodes at once through the subclass's EncodeValue.
     */
    public AsnTime (java.util.Date d) 
    {
	mDate = d;
	EncodeValue();
    }
    
    public AsnTime (byte[] encVal, int offset, int len) {
	super (encVal, offset, len, new AsnNull());
    }
    
    public AsnTime (byte[] encVal) {
	super (encVal, 0, encVal.length, new AsnNull());
    }
    
    //
    // GetInstance() returns an AsnUTCTime or AsnGeneralizedTime initialized from the
    // supplied java.util.Date.
    //
    
    static public AsnTime
	GetInstance (java.util.Date d) {
	// Both bounds are midnight UTC, as RFC 5280 (4.1.2.5) says. This window matches the two-digit
	// year rule in AsnUTCTime: "49" reads as 2049 and "50" as 1950. Example: 2050-01-01 00:00 UTC
	// becomes GeneralizedTime.
	java.util.Date lowDate = java.util.Date.from(java.time.Instant.parse("1950-01-01T00:00:00Z"));
	java.util.Date highDate = java.util.Date.from(java.time.Instant.parse("2050-01-01T00:00:00Z"));
	//
	// Dates from 1950-01-01 up to, not including, 2050-01-01 are encoded as UTCTime,
	// all others as GeneralizedTime.
	//
	if (!d.before (highDate) || d.before (lowDate)) {
	    return new AsnGeneralizedTime (d);
	}
	else {
	    return new AsnUTCTime (d);
	}
    }
    
    // Methods
    
    public java.util.Date GetDate()
	{ return mDate; }
    
    public java.lang.String
	toString() {
	java.lang.String str;
	str = "AsnTime(";
	str += mDate;
	str += ")";
	return str;
    }
}

package com.rallelin.luna.X509;

//
//TAGGED CLASS  UNIVERSAL 23
//Time ::= CHOICE {
//         utcTime        [UNIVERSAL 23] TIME-LIST }
//
//TIME-LIST ::=  STRING
//              { w ::= 6 -- 2 digits year
//                        -- YYMMDDhhmmss where:
//                        --       YY = 0,...,99
//                        --       MM = 1,...,12
//                        --       DD = 0,...,31
//                        --       hh = 0,...,23
//                        --       mm = 0,...,59
//                        --       ss = 0,...,59
//               {x} ::= 5 -- as for {w} except that "ss" is omitted
//               {y} ::= 4 -- as for {x} except that "mm" is omitted
//               {z} ::=(4..17) -- one of {w}, {x} or {y}
//              }
//
//Each <tuple> shall end with a terminator indicating the relationship
//between local time and Universal Coordinated Time - universal (Z),
//minus (-), or plus (+); values shall lie in the range -12 <= <value> <=
//+ 12.

public class AsnUTCTime extends AsnTime {
    
    // Constructors
    
    public AsnUTCTime() {}
    
    public AsnUTCTime (java.util.Date d) 
    {
	super(d);
    }
    
    public AsnUTCTime (byte[] encVal, int offset, int len) {
	super (encVal, offset, len);
    }
    
    public AsnUTCTime (byte[] encVal) {
	super (encVal, 0, encVal.length);
    }
    
    // Methods
    private static final byte AsnUTCTimeTag[] = {0x17};
    
    public byte[] SubclassTag() 
    { return AsnUTCTimeTag; }
    
    // Internal helper methods
    
    protected void 
	EncodeValue() {
	java.util.Calendar theTime = new java.util.GregorianCalendar();
	java.text.NumberFormat theFmt;
	java.lang.String value;
	
	// Fields are taken in GMT so the trailing "Z" is accurate.
	theTime.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
	theTime.setTime(mDate);
	theFmt = java.text.NumberFormat.getInstance();
	// Each field is padded to exactly two digits. Example: 7 becomes "07".
	theFmt.setMaximumIntegerDigits(2);
	theFmt.setMinimumIntegerDigits(2);
	
	int y = theTime.get(java.util.GregorianCalendar.YEAR);
	// Only the last two digits are kept. Example: 2009 gives 9, written "09".
	y = y % 100;
	
	int mo = theTime.get(java.util.GregorianCalendar.MONTH);
	mo += 1;		// Note - Calendar indexes months from zero
	
	int d = theTime.get(java.util.GregorianCalendar.DAY_OF_MONTH);
	
	// HOUR runs 0-11, so PM adds 12. Example: 3 PM gives 15.
	int h = theTime.get(java.util.GregorianCalendar.HOUR);
	if (theTime.get(java.util.GregorianCalendar.AM_PM) == java.util.GregorianCalendar.PM) {
	    h += 12;
	}
	
	int mn = theTime.get(java.util.GregorianCalendar.MINUTE);
	
	int s = theTime.get(java.util.GregorianCalendar.SECOND);
	
	value = theFmt.format(y);
	value += theFmt.format(mo);
	value += theFmt.format(d);
	value += theFmt.format(h);
	value += theFmt.format(mn);
	value += theFmt.format(s);
	// The output is always 13 characters, YYMMDDhhmmssZ. Example: "090315142530Z".
	value += "Z";
	
	Initialize (value.getBytes());
    }
    
    
    /**
     * Accepts exactly 11 bytes (no seconds) or 13 bytes, ending in Z. Forms with a +/- offset have
     * other lengths and are rejected.
     */
    protected void DecodeValue(byte[] encVal, AsnBase content) {
	java.text.NumberFormat theFmt;		
	theFmt = java.text.NumberFormat.getInstance();
	theFmt.setMaximumIntegerDigits(2);
	theFmt.setMinimumIntegerDigits(2);
	try {		
	    int theYear, theMonth, theDay, theHour, theMinute, theSecond;
	    java.lang.String theStr;
	    
	    // Copy out and translate the encoding
	    theStr = new java.lang.String (encVal, 0, 2);
	    theYear = theFmt.parse(theStr).intValue();
	    // Two-digit years below 50 map to 20YY and the rest to 19YY. Example: "49" gives 2049,
	    // "50" gives 1950.
	    if (theYear < 50)
		theYear += 2000;
	    else
		theYear += 1900;
	    
	    theStr = new java.lang.String (encVal, 2, 2);	    
	    theMonth = theFmt.parse(theStr).intValue();
	    // Calendar months are zero-based.
	    theMonth--;
	    
	    theStr = new java.lang.String (encVal, 4, 2);	    
	    theDay = theFmt.parse(theStr).intValue();
	    
	    theStr = new java.lang.String (encVal, 6, 2);	    
	    theHour = theFmt.parse(theStr).intValue ();
	    
	    theStr = new java.lang.String (encVal, 8, 2);
	    theMinute = theFmt.parse(theStr).intValue();
	    
	    if (encVal.length == 13) {
		theStr = new java.lang.String (encVal, 10, 2);
		theSecond = theFmt.parse(theStr).intValue();
	    }
	    else if (encVal.length == 11)
		theSecond = 0;
	    else
		throw new AsnDecodingException ("Couldn't parse seconds from UTCTime");
	    
	    
	    theStr = new java.lang.String (encVal, encVal.length - 1, 1);
	    // The compare ignores case, so a lower-case 'z' is accepted too.
	    if (theStr.compareToIgnoreCase ("Z") != 0)
		throw new AsnDecodingException ("Couldn't parse timezone from UTCTime");
	    
	    java.util.Calendar theDate = new java.util.GregorianCalendar ();
	    theDate.setTimeZone (java.util.TimeZone.getTimeZone ("GMT"));
	    theDate.clear ();
	    theDate.set (theYear, theMonth, theDay, theHour, theMinute, theSecond);
	    
	    mDate = theDate.getTime ();
	}
	catch (java.text.ParseException e) {
	    // Non-numeric digit pairs surface as AsnDecodingException rather than ParseException.
	    throw new AsnDecodingException ("Couldn't parse date from UTCTime");
	}
    }
}

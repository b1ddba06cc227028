package com.rallelin.luna.X509;

public class AsnUtils {
    
    /**
     * lenEnc must be the complete length octets, as returned by extractLength. Example: {0x82,
     * 0x01, 0x00} gives 256.
     */
    static public int
	decodeLength (byte[] lenEnc) {
	int len;
	
	if (lenEnc[0] >= 0) {		// Check for short-form encoding (high-order bit clear)
	    len = lenEnc[0];
	}
	else {			// Long form
	    int i, nBytes;
	    nBytes = lenEnc[0] & 0x7f;
	    // The count in the first byte must match the bytes actually supplied.
	    if (lenEnc.length != nBytes + 1) {
		throw new AsnDecodingException ("Invalid length encoding");
	    }
	    len = 0;
	    for (i = 1; i <= nBytes; i++) {
		// Checked before shifting, so len * 256 cannot overflow an int.
		if (len > (Integer.MAX_VALUE >> 8)) {
		    throw new AsnDecodingException ("Length too great for this implementation");
		}
		len *= 256;
		len += unsignedByte2Int (lenEnc[i]);
	    }
	}
	
	return len;
    }

//
// encodeLength() constructs a byte representation of the ASN.1 length
// encoding for the argument contents based on the DER encoding rules.
//    
    static protected byte[]
	encodeLength (byte[] contents) {
	return encodeLength (contents, 0);
    }
    
    /**
     * A null contents array counts as empty and encodes as {0x00}. Example: 300 bytes encode as
     * {0x82, 0x01, 0x2C}. Lengths of 2^24 or more are rejected.
     */
    static protected byte[]
	encodeLength (byte[] contents, int totalLen) {
	byte[] retval = null;
	int len;

	if (contents != null) {
	    len = contents.length;
	}
	else {
	    len = 0;
	}
	if (len <= 0x7f) {		// Short-form encoding
	    retval = new byte[1];
	    retval[0] = (byte)len;
	}
	else {		// Long-form encoding
	    if (len < 0x100) {		// < 2^8, so we need one content byte
		retval = new byte[2];
		retval[0] = (byte)0x81;
		retval[1] = (byte)len;
	    }
	    else if (len < 0x10000) {	// < 2^16, so we need two content bytes
		retval = new byte[3];
		retval[0] = (byte)0x82;
		retval[1] = (byte)((len & 0xff00) >> 8);
		retval[2] = (byte)(len & 0xff);
	    }
	    else if (len < 0x1000000) {	// < 2^24, so we need three content bytes
		retval = new byte[4];
		retval[0] = (byte)0x83;
		retval[1] = (byte)((len & 0xff0000) >> 16);
		retval[2] = (byte)((len & 0xff00) >> 8);
		retval[3] = (byte)(len & 0xff);
	    }
	    else {
		throw new AsnEncodingException ("Length too great for this implementation");
	    }
	}
	return retval;
    }
    
    //
    // extractTag() returns the byte array which corresponds to the tag
    // of the ASN.1 tuple at offset.  Currently, this implementation
    // supports single-byte tags only; multi-byte tags will be flagged as an error.
    //
    static protected byte[]
	extractTag(byte[] value, int offset, int len) {
	// Returns only the first byte. Low five bits all set mark a multi-byte tag, which is refused.
	if (len < 1)
	    throw new AsnEncodingException ("No tag bytes available");
	if ((value[offset] & 31) == 31)
	    throw new AsnEncodingException ("Implementation can't handle multi-byte tags");
	byte[] retval = new byte[1];
	retval[0] = value[offset];
	return retval;
    }
    
    
    
    //
    // extractLength() returns the byte array formatted as an ASN.1 length-of-value
    // encoding from the tuple argument
    //
    static public byte[]
	extractLength(byte[] value, int offset) {
	byte[] retval = null;
	// This assumes a one-byte tag, so the length octets start at offset + 1.
	int lenOffset = offset + extractTag (value, offset, 1).length;
	
	if (value[lenOffset] >= 0) {		// Check for short-form encoding
	    retval = new byte[1];			// Short-form, so retval is just value
	    retval[0] = value[lenOffset];
	}
	else {			// Long form
	    // The long form copies the leading byte plus the count it names. Example: 0x82 0x01 0x00
	    // gives a 3-byte array.
	    retval = new byte[1 + (value[lenOffset] & 127)];
	    System.arraycopy (value, lenOffset, retval, 0, retval.length);
	}
	return retval;
    }
    
    //
    // unsignedByte2Int() returns the unsigned interpretation of the
    // signed byte argument as an integer
    //
    static protected int
	unsignedByte2Int(byte theByte) {
	// Maps -128..-1 to 128..255. Example: (byte)0xFF gives 255.
	int retval = theByte;
	if (retval < 0) retval += 256;
	return retval;
    }
}

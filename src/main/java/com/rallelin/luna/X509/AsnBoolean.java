/*
 * Holds a DER BOOLEAN; values built in code encode true as 0xff and false as 0x00.
 */
package com.rallelin.luna.X509;

/**
 * Subclass of AsnBase which implements an ASN class for booleans.
 * 
 */
public class AsnBoolean extends AsnBase {

	private boolean mBoolean;

	private final static byte[] AsnBooleanTag = {0x01};

	public AsnBoolean() {
		// Encodes false at once, so a default instance already has a tag and value.
		mBoolean = false;
		EncodeValue();
	}

	public AsnBoolean(boolean value) {
		mBoolean = value;
		EncodeValue();
	}

	public AsnBoolean(byte[] buf, int offset, int totallen) {
		super(buf, offset, totallen, new AsnNull());
	}

	public AsnBoolean(byte[] buf) {
		super(buf, 0, buf.length, new AsnNull());
	}

	public boolean GetValue() {
		return mBoolean;
	}

	public String toString() {
		return "AsnBoolean(" + mBoolean + ")";
	}

	public byte[] SubclassTag(){
		return AsnBooleanTag;
	}
	
	protected void EncodeValue() {
		byte[] val = new byte[1];
		if (mBoolean)
			val[0] = (byte) 0xff;
		else
			val[0] = 0x00;
		Initialize(val);
	}

	protected void DecodeValue(byte[] buf, AsnBase dummyObj) {
		// Exactly one value byte is required; an empty value also fails here.
		if (buf.length != 1)
			throw new AsnDecodingException("Boolean value encoding too long");
		// Any non-zero byte decodes as true, so 0x01 reads as true even though it is never
		// written.
		if (buf[0] == 0)
			mBoolean = false;
		else
			mBoolean = true;
	}
}

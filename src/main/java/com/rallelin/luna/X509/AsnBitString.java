/*
 * Holds a DER BIT STRING as packed bytes plus an exact bit count, built from a boolean array, from
 * bytes with a bit length, or by decoding. Bits are packed most significant first, so bit i lives
 * in byte i/8 under mask 1<<(7-i%8). The value made by EncodeValue is one unused-bit-count byte
 * followed by the packed bytes, and padding bits in the last byte are kept zero.
 */
package com.rallelin.luna.X509;

import com.rallelin.luna.LunaUtils;

/**
 * Subclass of AsnBase which implements an ASN class for bit strings.
 * 
 */
public class AsnBitString extends AsnBase {

	protected byte[] mByteString;

	protected int mLength;

	private final static byte[] AsnBitStringTag = { 0x03 };

	public AsnBitString() {
		mByteString = null;
	}

	/**
	 * Constructor, creates a new instance from a bit string.
	 */
	public AsnBitString(boolean[] bitString) {
		// Rounds up to whole bytes: 10 bits need (10+7)/8 = 2 bytes.
		mByteString = new byte[(bitString.length + 7) / 8];
		mLength = bitString.length;
		for (int i = 0; i < mLength; i++) {
			if (bitString[i]) {
				int byteOffset = i / 8;
				int bitOffset = 7 - (i % 8);
				mByteString[byteOffset] |= (1 << bitOffset);
			}
		}
		ClearExtraBits();
		EncodeValue();
	}

	/**
	 * Constructor, creates a new instance from a byte string.
	 */
	public AsnBitString(byte[] byteString, int length) {
		if ( byteString == null) {
			mByteString = new byte[0];
			mLength = 0;
		}
		else {
		mByteString = byteString.clone();
		mLength = length;
		ClearExtraBits();
		}
		EncodeValue();
	}

	public AsnBitString(byte[] buf, int offset, int totallen) {
		// The AsnNull only fills the parameter slot that Decode hands to DecodeValue; DecodeValue
		// here ignores it.
		super(buf, offset, totallen, new AsnNull());
	}

	public AsnBitString(byte[] buf) {
		super(buf, 0, buf.length, new AsnNull());
	}

	public AsnBitString(byte[] buf, int offset, int totallen, AsnBase dummyObj) {
		super(buf, offset, totallen, dummyObj);
	}

	public AsnBitString(byte[] buf, AsnBase dummyObj) {
		super(buf, 0, buf.length, dummyObj);
	}

	public byte[] GetByteString() {
		return mByteString.clone();
	}

	public boolean[] GetBitString() {
		boolean[] bitString = new boolean[mLength];
		for (int i = 0; i < mLength; i++) {
			int byteOffset = i / 8;
			int bitOffset = 7 - (i % 8);
			byte bitMask = (byte) (1 << bitOffset);
			bitString[i] = ((mByteString[byteOffset] & bitMask) != 0);
		}
		return bitString;
	}

	public int GetLength() {
		return mLength;
	}

	public String toString() {
		return "AsnBitString(length=" + mLength + ",value={" + LunaUtils.getHexString(mByteString,true) + "})";
	}

	public byte[] SubclassTag() {
		return AsnBitStringTag;
	}

	protected void EncodeValue() {
		byte[] val;
		// An empty string encodes as the single byte 0, meaning no unused bits.
		if (mByteString == null || mByteString.length == 0) {
			val = new byte[1];
			val[0] = 0;		
		} else {
			val = new byte[1 + mByteString.length];
			// For mLength 10, SpareBits gives (8-2)%8 = 6, so the value is {6, b0, b1}.
			val[0] = (byte) SpareBits(mLength);
			System.arraycopy(mByteString, 0, val, 1, mByteString.length);
		}
		Initialize(val);
	}

	protected void DecodeValue(byte[] inval, AsnBase dummyObj) {
		if ( inval == null) {
			mByteString = new byte[0];
		}
		else {
		// The first value byte counts the unused low bits of the final byte; a count from 1 to 7
		// with no data bytes after it is rejected.
		int spareBits = inval[0];
		if (spareBits < 0 || spareBits > 7 || (spareBits != 0 && inval.length == 1))
			throw new AsnDecodingException("Bad unused bit count in BIT STRING");
		mByteString = new byte[inval.length - 1];
		System.arraycopy(inval, 1, mByteString, 0, inval.length - 1);
		// Only mByteString has its padding cleared; Decode then stores the original value bytes,
		// so getEncoded returns the value as it was read.
		mLength = 8 * mByteString.length - spareBits;
		ClearExtraBits();
		}
	}

	/**
	 * Works from mLength, not from its argument.
	 */
	private int SpareBits(int length) {
		return (8 - (mLength % 8)) % 8;
	}

	private void ClearExtraBits() {
		if (mLength > 0) {
			// With 6 spare bits the mask is 0xC0, keeping the top two bits of the last byte.
			byte mask = (byte) (0xff << SpareBits(mLength));
			mByteString[mByteString.length - 1] &= mask;
		}
	}
}

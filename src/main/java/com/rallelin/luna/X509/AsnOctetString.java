/*
 * Wraps the contents of an ASN.1 OCTET STRING as a byte array. ConstructOctetString builds an
 * instance from raw contents and encodes it. The byte-array constructors decode a full encoding.
 * ReadAsOctetString first checks that the element fits the given range and carries tag 04.
 * GetOctetString returns a copy.
 */
package com.rallelin.luna.X509;

import com.rallelin.luna.LunaUtils;

import java.util.Arrays;

/**
 * ASN.1 OCTET STRING.
 */
public class AsnOctetString extends AsnBase {

	static final byte[] AsnOctetStringTag = { 0x04 };

	// Set by DecodeValue during construction, so it must have no initializer.
	protected byte[] mOctetString;

	public AsnOctetString() {
	}

	public AsnOctetString(byte[] barray, int offset, int length) {
		super(barray, offset, length, new AsnNull());
	}

	/**
	 * Decodes a complete OCTET STRING encoding (tag, length and contents).
	 */
	public AsnOctetString(byte[] barray) {
		super(barray, 0, barray.length, new AsnNull());
	}

	/**
	 * Builds an OCTET STRING holding the given contents.
	 */
	public static AsnOctetString ConstructOctetString(byte[] contents) {
		// The empty constructor leaves mOctetString unset, so it is filled before EncodeValue,
		// which passes it to Initialize.
		AsnOctetString octets = new AsnOctetString();
		// The caller's array is cloned, so later changes to it do not alter the encoded value.
		octets.mOctetString = contents.clone();
		octets.EncodeValue();
		return octets;
	}

	public static AsnOctetString ReadAsOctetString(byte barray[], int offset, int length) {
		// tupleLength is the size of the element starting at offset. It is compared with length so
		// that decoding never runs past the caller's range, even when the buffer holds more data.
		int tupleLength = TupleLength(barray, offset);
		if (tupleLength > length) {
			throw new AsnDecodingException("Overran end of buffer");
		}
		// A mismatched tag, for example 0x30 for a SEQUENCE, fails here before any decoding.
		if (!Arrays.equals(ExtractTag(barray, offset, tupleLength), AsnOctetStringTag)) {
			throw new AsnDecodingException("Expected Octet String; field type not found");
		}
		return new AsnOctetString(barray, offset, tupleLength);
	}

	public byte[] GetOctetString() {
		return mOctetString.clone();
	}

	public byte[] SubclassTag() {
		return AsnOctetStringTag;
	}

	public String toString() {
		return "AsnOctetString({" + LunaUtils.getHexString(mOctetString, true) + "})";
	}

	protected void EncodeValue() {
		Initialize(mOctetString);
	}

	protected void DecodeValue(byte[] value, AsnBase dummyObj) {
		// The contents array is stored as given; callers receive clones through GetOctetString.
		mOctetString = value;
	}
}

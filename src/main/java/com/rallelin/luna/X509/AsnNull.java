/*
 * Represents ASN.1 NULL. Building or encoding sets empty contents, and decoding accepts only a
 * zero-length value.
 */
package com.rallelin.luna.X509;

/**
 * ASN.1 NULL, encoded as 05 00.
 */
public class AsnNull extends AsnBase {

	private final static byte[] AsnNullTag = { 0x05 };

	public AsnNull() {
		Initialize(new byte[0]);
	}

	public AsnNull(byte[] barray, int offset, int length) {
		super(barray, offset, length, null);
	}

	public AsnNull(byte[] barray) {
		super(barray, 0, barray.length, null);
	}

	public byte[] SubclassTag() {
		return AsnNullTag;
	}

	public String toString() {
		return "AsnNull()";
	}

	protected void EncodeValue() {
		Initialize(new byte[0]);
	}

	protected void DecodeValue(byte[] value, AsnBase dummyObj) {
		// Any contents, for example 05 01 00, are rejected.
		if (value.length != 0)
			throw new AsnDecodingException("NULL must have an empty value");
	}
}

/*
 * Stores a Name as an X500Principal and converts between it and the SEQUENCE contents the base
 * class handles. Encoding takes the principal's complete DER, strips the tag and length and passes
 * only the contents to Initialize. Decoding does the reverse: it rebuilds tag 0x30, the length and
 * the contents so that X500Principal can parse them.
 */
package com.rallelin.luna.X509;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 Name, held as an X500Principal. The principal parses and writes the RDN sets and
 * string types, which the generic decoder does not know.
 */
public class AsnName extends AsnBase {

	private final static byte[] AsnNameTag = { 0x30 };

	// Set by DecodeValue during construction, so it must have no initializer.
	private X500Principal mName;

	public AsnName(X500Principal name) {
		mName = name;
		EncodeValue();
	}

	public AsnName(String dn) {
		this(new X500Principal(dn));
	}

	public AsnName(byte[] barray, int offset, int length) {
		// The AsnNull given as the base parameter is never read, because DecodeValue here ignores
		// its second argument.
		super(barray, offset, length, new AsnNull());
	}

	public X500Principal GetName() {
		return mName;
	}

	public byte[] SubclassTag() {
		return AsnNameTag;
	}

	public String toString() {
		return "AsnName(" + mName.getName() + ")";
	}

	protected void EncodeValue() {
		byte[] encoded = mName.getEncoded();
		// The header is the one tag byte plus the length field. For example, 300 bytes of contents
		// are preceded by 30 82 01 2C, so the header is 4 and 300 bytes are copied.
		int header = 1 + ExtractLength(encoded, 0).length;
		byte[] value = new byte[encoded.length - header];
		System.arraycopy(encoded, header, value, 0, value.length);
		Initialize(value);
	}

	protected void DecodeValue(byte[] value, AsnBase dummyObj) {
		byte[] length = encodeLength(value);
		byte[] encoded = new byte[1 + length.length + value.length];
		encoded[0] = AsnNameTag[0];
		System.arraycopy(length, 0, encoded, 1, length.length);
		System.arraycopy(value, 0, encoded, 1 + length.length, value.length);
		try {
			mName = new X500Principal(encoded);
		} catch (IllegalArgumentException e) {
			// Parse failures keep their cause but are reported as AsnDecodingException, like other
			// malformed input.
			throw new AsnDecodingException("Malformed name", e);
		}
	}
}

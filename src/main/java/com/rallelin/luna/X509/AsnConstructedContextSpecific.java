/*
 * Shared body for the context-specific wrappers: encoding stores the wrapped element's complete
 * encoding as the value, and decoding rebuilds that element from the value by matching its tag.
 */
package com.rallelin.luna.X509;

/**
 * A base class for all context-specific ASN contructed elements. The
 * contents are a single primitive element.
 * 
 */
public abstract class AsnConstructedContextSpecific extends AsnBase {

	protected AsnBase		mContents;

	public AsnConstructedContextSpecific() {
		mContents = null;
	}

	public AsnConstructedContextSpecific(byte[] buf, int offset, int totallen) {
		super(buf, offset, totallen, new AsnNull());
	}

	public AsnConstructedContextSpecific(byte[] buf) {
		super(buf, 0, buf.length, new AsnNull());
	}

	protected AsnBase getContents() {
		return mContents;
	}
	
	protected void EncodeValue() {
		byte value[] = null;
		if(mContents!= null) {
			value = mContents.getEncoded();
		}
		// With no contents, Initialize stores an empty value.
		Initialize(value);
	}

	protected void DecodeValue(byte[] buf, AsnBase dummyObj) {
		mContents = null;
		// The whole value must be one element whose tag matches a class in
		// KnownPrimitiveSubclasses, or decoding throws.
		mContents = DecodePrimitiveTuple(buf, 0, buf.length);
	}
}

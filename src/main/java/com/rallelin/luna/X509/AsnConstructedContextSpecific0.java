/*
 * Wraps one element under the context-specific constructed tag [0]; encoding and decoding come
 * from the shared superclass.
 */
package com.rallelin.luna.X509;

/**
 * Subclass of AsnBase which implements a class for the [0] context-specific
 * constructed element.
 * 
 */
public class AsnConstructedContextSpecific0 extends AsnConstructedContextSpecific {

	/**
	 * 0xa0 sets the context-specific class bits, the constructed bit and tag number 0.
	 */
	private final static byte[] AsnConstructedContextSpecific0Tag = {(byte) (0xa0)};
	
	/**
	 * DecodePrimitiveTuple calls this no-argument constructor to read the tag, then reflectively
	 * uses the (byte[], int, int) constructor to decode.
	 */
	public AsnConstructedContextSpecific0() {
		mContents = null;
	}

	public AsnConstructedContextSpecific0(AsnBase el) {
		mContents = el;
		EncodeValue();
	}

	public AsnConstructedContextSpecific0(byte[] buf, int offset, int totallen) {
		super(buf, offset, totallen);
	}

	public AsnConstructedContextSpecific0(byte[] buf) {
		super(buf, 0, buf.length);
	}

	public String toString() {
		return "AsnConstructedContextSpecific0";
	}
	
	public byte[] SubclassTag() {
		return AsnConstructedContextSpecific0Tag;
	}

}

/*
 * Wraps one element under the context-specific constructed tag [2]; encoding and decoding come
 * from the shared superclass.
 */
package com.rallelin.luna.X509;

/**
 * Subclass of AsnBase which implements a class for the [2] context-specific
 * constructed element.
 * 
 */
public class AsnConstructedContextSpecific2 extends AsnConstructedContextSpecific {

	/**
	 * 0xa2 sets the context-specific class bits, the constructed bit and tag number 2.
	 */
	private final static byte[] AsnConstructedContextSpecific2Tag = {(byte) (0xa2)};
	
	/**
	 * DecodePrimitiveTuple calls this no-argument constructor to read the tag, then reflectively
	 * uses the (byte[], int, int) constructor to decode.
	 */
	public AsnConstructedContextSpecific2() {
		mContents = null;
	}

	public AsnConstructedContextSpecific2(AsnBase el) {
		mContents = el;
		EncodeValue();
	}

	public AsnConstructedContextSpecific2(byte[] buf, int offset, int totallen) {
		super(buf, offset, totallen);
	}

	public AsnConstructedContextSpecific2(byte[] buf) {
		super(buf, 0, buf.length);
	}

	public String toString() {
		return "AsnConstructedContextSpecific2";
	}
	
	public byte[] SubclassTag() {
		return AsnConstructedContextSpecific2Tag;
	}

}

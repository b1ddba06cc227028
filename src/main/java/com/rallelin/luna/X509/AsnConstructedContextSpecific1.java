/*
 * Wraps one element under the context-specific constructed tag [1]; encoding and decoding come
 * from the shared superclass.
 */
package com.rallelin.luna.X509;

/**
 * Subclass of AsnBase which implements a class for the [1] context-specific
 * constructed element.
 * 
 */
public class AsnConstructedContextSpecific1 extends AsnConstructedContextSpecific {

	/**
	 * 0xa1 sets the context-specific class bits, the constructed bit and tag number 1.
	 */
	private final static byte[] AsnConstructedContextSpecific1Tag = {(byte) (0xa1)};
	
	/**
	 * DecodePrimitiveTuple calls this no-argument constructor to read the tag, then reflectively
	 * uses the (byte[], int, int) constructor to decode.
	 */
	public AsnConstructedContextSpecific1() {
		mContents = null;
	}

	public AsnConstructedContextSpecific1(AsnBase el) {
		mContents = el;
		EncodeValue();
	}

	public AsnConstructedContextSpecific1(byte[] buf, int offset, int totallen) {
		super(buf, offset, totallen);
	}

	public AsnConstructedContextSpecific1(byte[] buf) {
		super(buf, 0, buf.length);
	}

	public String toString() {
		return "AsnConstructedContextSpecific1";
	}
	
	public byte[] SubclassTag() {
		return AsnConstructedContextSpecific1Tag;
	}

}

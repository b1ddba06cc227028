/*
 * Wraps one element under the context-specific constructed tag [3]; encoding and decoding come
 * from the shared superclass.
 */
package com.rallelin.luna.X509;

/**
 * Subclass of AsnBase which implements a class for the [3] context-specific
 * constructed element.
 * 
 */
public class AsnConstructedContextSpecific3 extends AsnConstructedContextSpecific {

	/**
	 * 0xa3 sets the context-specific class bits, the constructed bit and tag number 3.
	 */
	private final static byte[] AsnConstructedContextSpecific3Tag = {(byte) (0xa3)};
	
	/**
	 * DecodePrimitiveTuple calls this no-argument constructor to read the tag, then reflectively
	 * uses the (byte[], int, int) constructor to decode.
	 */
	public AsnConstructedContextSpecific3() {
		mContents = null;
	}

	public AsnConstructedContextSpecific3(AsnBase el) {
		mContents = el;
		EncodeValue();
	}

	public AsnConstructedContextSpecific3(byte[] buf, int offset, int totallen) {
		super(buf, offset, totallen);
	}

	public AsnConstructedContextSpecific3(byte[] buf) {
		super(buf, 0, buf.length);
	}

	public String toString() {
		return "AsnConstructedContextSpecific3";
	}
	
	public byte[] SubclassTag() {
		return AsnConstructedContextSpecific3Tag;
	}

}

/*
 * Computes SHA-1 in Java, one byte at a time, with no token involved. Each byte is written
 * big-endian into the first 16 words of W, and every 64th byte triggers munch, which expands W to
 * 80 words, mixes them into the H registers and clears W. engineDigest pads with a marker, zeros
 * and the 64-bit bit count, runs a last munch, and emits H0 to H4 as 20 bytes before resetting.
 * bytecount and W must stay in step, which the copy constructor keeps.
 */
package com.rallelin.luna.provider.digest;

import java.security.MessageDigest;

/**
  * This is an implementation of the NIST Secure Hash Algorithm (SHA-1).
  */
public class SHA extends MessageDigest implements Cloneable
{
	/**
	  * This is the size of the input blocks to be munched.
	  */
	private final static int BLOCKSIZE = 64;

	/**
	  * This is the padding marker byte 0x80.
	  */
	private final static byte MARKER = (byte) 0x80;

	/**
	  * This is the temporary array used by the transformation function.
	  */
	private final int[] W = new int[80];

	/**
	  * This is the number of bytes that have been added so far.
	  */
	private long bytecount;

	/**
	  *  These are the hash registers.
	  */
	private int H0;
	private int H1;
	private int H2;
	private int H3;
	private int H4;

	/**
	  * This constructs the object
	  */
	public SHA()
	{
		super("SHA");
		engineReset();
	}

	public int engineGetDigestLength()
	{
		return 20;
	}

	/**
	  * This adds a byte to the array
	  * @param b the byte to add
	  */
	public void engineUpdate(byte b)
	{
		// Truncating to int does not matter here, because only the low six bits are used below.
		int index = (int) bytecount;

		// This represents the byte number in the current block (0-63), 
		// with "bigendian" ordering.
		int offset = index & (BLOCKSIZE - 1);

		// This represents the bit shift of the byte within its 32-bit word,
		// with "bigendian" ordering.
		int shift = ((3 - (offset % 4)) << 3);
		// For example, byte 6 of a block gives offset 6, shift (3 - 2) * 8 = 8 and word 1, so it
		// lands in bits 8 to 15 of W[1].
		offset /= 4;

		// Clears the byte's eight bits and then ORs in b; masking with 255 keeps a negative byte
		// from sign-extending over the other bytes of the word.
		W[offset] = (W[offset] & ~(255 << shift)) | ((b & 255) << shift);

		// The byte is counted before the test, so munch runs once the 64th byte of a block is
		// stored.
		if(((bytecount += 1) & (BLOCKSIZE - 1)) == 0)
			munch();
	}

	/**
	  * Add a byte array.
	  * @param data an array of bytes
	  */
	public void engineUpdate(byte[] data, int offset, int length)
	{
		if (length < 0)
			throw new ArrayIndexOutOfBoundsException();

		length += offset;
		while (offset < length)
			engineUpdate(data[offset++]);
	}

	/**
	  *	Reset the digest state.
	  */
	public void engineReset()
	{
		bytecount = 0;
		H0 = 0x67452301;
		H1 = 0xEFCDAB89;
		H2 = 0x98BADCFE;
		H3 = 0x10325476;
		H4 = 0xC3D2E1F0;
	}

	/**
	  * This implementation of <code>digest</code> finishes off the
	  * digest and returns the resulting digest value.
	  *
	  * @return the digest value
	  */
	public byte[] engineDigest()
	{
		// Taken before padding, so the length covers only the message bytes.
		long bitcount = bytecount << 3;

		engineUpdate(MARKER);
		// Zeros are added until 56 bytes of the block are filled, leaving words 14 and 15 for the
		// length; for example, 3 message bytes plus the marker need 52 zeros. If 56 or more bytes
		// are already in the block, the padding runs through a munch into the next block.
		while ((bytecount & (BLOCKSIZE - 1)) != (BLOCKSIZE - 8))
			engineUpdate((byte)0);

		W[14] = (int) (bitcount >>> 32);
		W[15] = (int) bitcount;
		bytecount += 8;
		munch();

		// Make the digest.
		byte[] digest =
		{
			(byte) (H0 >>> 24),
			(byte) (H0 >>> 16),
			(byte) (H0 >>> 8),
			(byte) H0,
			(byte) (H1 >>> 24),
			(byte) (H1 >>> 16),
			(byte) (H1 >>> 8),
			(byte) H1,
			(byte) (H2 >>> 24),
			(byte) (H2 >>> 16),
			(byte) (H2 >>> 8),
			(byte) H2,
			(byte) (H3 >>> 24),
			(byte) (H3 >>> 16),
			(byte) (H3 >>> 8),
			(byte) H3,
			(byte) (H4 >>> 24),
			(byte) (H4 >>> 16),
			(byte) (H4 >>> 8),
			(byte) H4
		};

		engineReset();
		return digest;
	}

	/**
	  * SHA-1 transformation.
	  */
	private void munch()
	{
		// Expands the 16 block words to 80; each new word is an XOR of four earlier words, rotated
		// left by one.
		for(int i = 16; i < 80; i++)
		{
			int temp = W[i - 3] ^ W[i - 8] ^ W[i - 14] ^ W[i - 16];
			W[i] = (temp << 1) | (temp >>> 31);
		}

		int A = H0;
		int B = H1;
		int C = H2;
		int D = H3;
		int E = H4;

		// The four 20-step rounds differ only in the mixing function and the added constant; each
		// step shifts the registers and rotates B left by 30 into C.
		for(int i = 0; i < 20; i++)
		{
				int temp =(A << 5)|(A >>> 27);
				temp += (B & C) | (~B & D);
				temp += E + W[i] + 0x5A827999;
				E = D; D = C; C = (B << 30) | (B >>> 2); B = A; A = temp;
		}
		for(int i = 20; i < 40; i++)
		{
			int temp =(A << 5)|(A >>> 27);
			temp += B ^ C ^ D;
			temp += E + W[i] + 0x6ED9EBA1;
				E = D; D = C; C = (B << 30) | (B >>> 2); B = A; A = temp;
		}
		for(int i = 40; i < 60; i++)
		{
			int temp = (A << 5) | (A >>> 27);
			temp += (B & C) | (B & D) | (C & D);
			temp += E + W[i] + 0x8F1BBCDC;
			E = D; D = C; C = (B << 30) | (B >>> 2); B = A; A = temp;
		}
		for(int i = 60; i < 80; i++)
		{
			int temp = (A << 5) | (A >>> 27);
			temp += B ^ C ^ D;
			temp += E + W[i] + 0xCA62C1D6;
			E = D; D = C; C = (B << 30) | (B >>> 2); B = A; A = temp;
		}

		H0 += A;
		H1 += B;
		H2 += C;
		H3 += D;
		H4 += E;

		// Clear the temporary buffer
		for(int i = 0; i < 80; i++)
			W[i] = 0;
	}

	/**
	  * This returns a copy of the object
	  */
	public Object clone()
	{
		// The copy shares no array with the original, because W is copied element by element.
		return new SHA(this);
	}

	/**
	  * This constructs a copy of the object
	  */
	private SHA(SHA copy)
	{
		// this() runs the superclass constructor and engineReset first; the copied state then
		// overwrites the fresh registers.
		this();

		bytecount = copy.bytecount;
		H0 = copy.H0;
		H1 = copy.H1;
		H2 = copy.H2;
		H3 = copy.H3;
		H4 = copy.H4;

		System.arraycopy(copy.W, 0, W, 0, 80);
	}
}
